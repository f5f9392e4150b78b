/*
 * Callers load textures and a skeleton file, then call play. draw does nothing until loadJson has
 * found an armature, and loadJson clears any playing animation, so play must follow it. Each draw
 * computes one frame number, rebuilds every bone's world matrix into boneMatrices, then draws the
 * sorted slots against those matrices. While an animation is playing, draw requests the next draw
 * itself, and currentFrame ends this when a non-looping animation reaches its end.
 */
package org.anim.bones;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.app.skeleton.Animation2;
import org.app.skeleton.Armature;
import org.app.skeleton.Bone;
import org.app.skeleton.BoneTimeline;
import org.app.skeleton.DefaultAction;
import org.app.skeleton.Display2;
import org.app.skeleton.DisplayState;
import org.app.skeleton.Frame;
import org.app.skeleton.SkeletonData;
import org.app.skeleton.Skin;
import org.app.skeleton.SkinSlot;
import org.app.skeleton.Slot;
import org.app.skeleton.SlotTimeline;
import org.app.skeleton.Transform;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Draws a skeleton animation parsed by org.app.skeleton: the textures are the PNG files of a
 * folder (keyed by their path below it, without ".png"), the skeleton one armature of a JSON
 * file. Each draw advances the animation by the time passed since play, poses the bones (their
 * rest transforms, or the frames of the animation's bone timelines), and draws each slot's
 * display image transformed by its bone, in slot z order, with the slot's alpha.
 */
public class BonesDrawable extends Drawable {

    /**
     * Shared by every slot; drawSlot sets its alpha before each bitmap.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keyed by the path below the texture folder without the extension, matched against a
     * display's path or name.
     */
    private final HashMap<String, Bitmap> textures = new HashMap<String, Bitmap>();
    /**
     * World matrix per bone name, rebuilt on each draw by poseBones.
     */
    private final HashMap<String, Matrix> boneMatrices = new HashMap<String, Matrix>();
    /**
     * Reused for each slot's bitmap so each slot does not allocate its own.
     */
    private final Matrix matrix = new Matrix();
    private float scale = 1;
    private int alpha = 255;

    private Armature armature;
    private Skin skin;
    /**
     * A copy of the armature's slots in drawing order, lowest zOrder first.
     */
    private ArrayList<Slot> slots = new ArrayList<Slot>();
    private Animation2 animation;
    private boolean loop;
    private boolean playing;
    /**
     * uptimeMillis at the call to play; frames are counted from it.
     */
    private long startTime;

    public BonesDrawable() {
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    /**
     * Loads the PNG files of dir as textures; with recursive, also those of its subfolders, keyed
     * "sub/name".
     */
    public void loadTextures(String dir, boolean recursive) {
        // Textures from an earlier folder are dropped, not merged.
        textures.clear();
        loadTextures(new File(dir), "", recursive);
    }

    private void loadTextures(File dir, String prefix, boolean recursive) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a folder or can't be listed.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                if (recursive) {
                    loadTextures(f, prefix + name + "/", true);
                }
            } else if (name.toLowerCase().endsWith(".png")) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap != null) {
                    // Cuts the last four characters, so the key keeps the file's own case:
                    // sub/Hand.PNG loads as sub/Hand.
                    textures.put(prefix + name.substring(0, name.length() - 4), bitmap);
                }
            }
        }
    }

    /**
     * Reads the skeleton file and takes the armature of that name, or the first one that has an
     * animation when armatureName is null.
     */
    public void loadJson(String path, String armatureName) throws Exception {
        InputStream in = new FileInputStream(path);
        String text;
        try {
            // Sized to the file length; the loop below fills it and stops early if read returns
            // nothing more.
            byte[] buf = new byte[(int) new File(path).length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            // Decodes only the bytes actually read.
            text = new String(buf, 0, off, "UTF-8");
        } finally {
            in.close();
        }
        SkeletonData data = SkeletonData.fromJson(new JSONObject(text));
        armature = data.getArmature(armatureName != null ? armatureName : data.getDefaultArmatureName());
        // Slots, skin and animation are reset so that nothing from an earlier skeleton is drawn;
        // play must be called again to animate.
        slots = new ArrayList<Slot>();
        skin = null;
        animation = null;
        if (armature != null) {
            slots.addAll(armature.slots);
            // Ascending zOrder, so higher slots are drawn later and end up on top;
            // Collections.sort is stable, so slots with equal zOrder keep the armature's order.
            Collections.sort(slots, new Comparator<Slot>() {
                @Override
                public int compare(Slot a, Slot b) {
                    return a.zOrder < b.zOrder ? -1 : (a.zOrder == b.zOrder ? 0 : 1);
                }
            });
            // Only the first skin supplies displays.
            skin = armature.skins.isEmpty() ? null : armature.skins.get(0);
        }
        invalidateSelf();
    }

    /**
     * Plays the animation of that name (null: the armature's default action, else its first
     * animation) from its start; loop repeats it, otherwise it stops on its last frame.
     */
    public void play(String name, boolean loop) {
        // Cleared first so that a failed lookup does not keep the animation of an earlier call.
        animation = null;
        if (armature == null) {
            return;
        }
        if (name == null) {
            for (DefaultAction action : armature.defaultActions) {
                if (action.frameLabel != null) {
                    name = action.frameLabel;
                    break;
                }
            }
        }
        for (Animation2 a : armature.animations) {
            // With no name and no default action label, the first animation matches.
            if (name == null || a.name.equals(name)) {
                animation = a;
                break;
            }
        }
        // An unknown name falls back to the first animation.
        if (animation == null && !armature.animations.isEmpty()) {
            animation = armature.animations.get(0);
        }
        this.loop = loop;
        // Without any animation the drawable stays still and draw does not reschedule itself.
        playing = animation != null;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (armature == null) {
            return;
        }
        // One frame value per draw keeps bones and slots at the same instant.
        float frame = currentFrame();
        poseBones(frame);

        Rect bounds = getBounds();
        canvas.save();
        // The origin moves to the bounds centre, then the canvas is scaled, then the box centre is
        // moved onto the origin: with boxX -100 and boxWidth 200 the x shift is 0.
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.scale(scale, scale);
        if (armature.boxWidth > 0 && armature.boxHeight > 0) {
            canvas.translate(-(armature.boxX + armature.boxWidth / 2), -(armature.boxY + armature.boxHeight / 2));
        }
        for (Slot slot : slots) {
            drawSlot(canvas, slot, frame);
        }
        canvas.restore();

        // Schedules the next draw; this stops once currentFrame clears playing.
        if (playing) {
            invalidateSelf();
        }
    }

    /** The animation time in frames; a finished animation that does not loop stays on its end. */
    private float currentFrame() {
        if (animation == null) {
            return 0;
        }
        // Elapsed seconds; duration is compared in the same unit.
        float seconds = (SystemClock.uptimeMillis() - startTime) / 1000F;
        float duration = animation.duration;
        if (duration > 0 && !Float.isInfinite(duration)) {
            if (loop) {
                // E.g. 5 s into a 2 s loop gives 1 s.
                seconds = seconds % duration;
            } else if (seconds >= duration) {
                seconds = duration;
                playing = false;
            }
        } else {
            // A zero, negative or infinite duration pins the pose to frame 0 and stops playback.
            seconds = 0;
            playing = false;
        }
        // Seconds to frames: 1.5 s at frameRate 24 gives frame 36.
        return seconds * armature.frameRate;
    }

    private void poseBones(float frame) {
        boneMatrices.clear();
        // A parent's matrix is looked up by name, so the parent must come earlier in
        // armature.bones; a parent listed later is not found and its child is placed as a root.
        for (Bone bone : armature.bones) {
            Transform t = bone.transform;
            BoneTimeline timeline = findBoneTimeline(bone.name);
            // A timeline replaces the rest transform outright rather than adding to it.
            if (timeline != null && !timeline.frames.isEmpty()) {
                t = new Transform();
                Frame[] pair = new Frame[2];
                float rate = locate(timeline.frames, frame, pair);
                if (pair[1] != null) {
                    t.interpolate(pair[0].getTransform(), pair[1].getTransform(), rate);
                } else {
                    t.copyFrom(pair[0].getTransform());
                }
            }
            // A new matrix for each bone, since each one is kept in the map.
            Matrix m = new Matrix();
            setLocal(m, t);
            Matrix parent = bone.parent != null ? boneMatrices.get(bone.parent) : null;
            if (parent != null) {
                // The child's local transform is applied first, then the parent's world transform.
                m.postConcat(parent);
            }
            boneMatrices.put(bone.name, m);
        }
    }

    private void drawSlot(Canvas canvas, Slot slot, float frame) {
        int displayIndex = slot.displayIndex;
        float slotAlpha = 1;
        SlotTimeline timeline = findSlotTimeline(slot.name);
        if (timeline != null && !timeline.frames.isEmpty()) {
            Frame[] pair = new Frame[2];
            float rate = locate(timeline.frames, frame, pair);
            DisplayState state = new DisplayState();
            if (pair[1] != null) {
                state.interpolate(pair[0].getDisplayState(), pair[1].getDisplayState(), rate);
            } else {
                state.copyFrom(pair[0].getDisplayState());
            }
            // The timeline decides both which display shows and its alpha.
            displayIndex = state.displayIndex;
            slotAlpha = state.alpha;
        }
        Display2 display = findDisplay(slot.name, displayIndex);
        // Only image displays are drawn; other types and missing displays are skipped.
        if (display == null || display.type != Display2.TYPE_IMAGE) {
            return;
        }
        Bitmap bitmap = textures.get(display.path != null ? display.path : display.name);
        if (bitmap == null) {
            return;
        }
        matrix.reset();
        // Order: bitmap centred on the origin, then the display's own transform, then the bone's
        // world matrix.
        matrix.setTranslate(-bitmap.getWidth() / 2F, -bitmap.getHeight() / 2F);
        Matrix local = new Matrix();
        setLocal(local, display.transform);
        matrix.postConcat(local);
        // A slot whose bone has no matrix is drawn with its display transform alone.
        Matrix bone = boneMatrices.get(slot.parent);
        if (bone != null) {
            matrix.postConcat(bone);
        }
        // Drawable alpha times the clamped slot alpha: 255 and 0.5 give 127.
        paint.setAlpha((int) (alpha * Math.max(0, Math.min(1, slotAlpha))));
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Finds the frame holding time frame: pair[0] is it, pair[1] the next frame when it tweens
     * into it; returns the progress between the two (0..1). Durations are in frames; past the
     * last frame the last one holds.
     */
    private static float locate(ArrayList<Frame> frames, float frame, Frame[] pair) {
        // Durations 10, 5, 8 and frame 12: 12 is not below 10, so start becomes 10; 12 is below
        // 15, so the second frame holds and, if it tweens, the rate is (12 - 10) / 5 = 0.4. Frame
        // 30 lands on the last frame with rate 0.
        float start = 0;
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            boolean last = i == frames.size() - 1;
            if (last || frame < start + f.duration) {
                pair[0] = f;
                pair[1] = null;
                // The last frame never tweens, and a zero duration is skipped so there is no
                // division by zero.
                if (!last && f.tweening && f.duration > 0) {
                    pair[1] = frames.get(i + 1);
                    return Math.max(0, Math.min(1, (frame - start) / f.duration));
                }
                return 0;
            }
            start += f.duration;
        }
        // Reached only for an empty list, which both callers rule out, so pair[0] is always set
        // for them.
        return 0;
    }

    /** A DragonBones transform: skews in degrees, then scale, then the offset. */
    private static void setLocal(Matrix m, Transform t) {
        // A missing transform acts as the identity.
        if (t == null) {
            m.reset();
            return;
        }
        double skX = Math.toRadians(t.skewX);
        double skY = Math.toRadians(t.skewY);
        float a = (float) (t.scaleX * Math.cos(skY));
        float b = (float) (t.scaleX * Math.sin(skY));
        float c = (float) (-t.scaleY * Math.sin(skX));
        float d = (float) (t.scaleY * Math.cos(skX));
        // Row-major 3x3: columns (a, b) and (c, d) are the transformed x and y axes. Equal skews
        // act as a rotation, e.g. both at 90 map x onto y.
        m.setValues(new float[]{a, c, t.x, b, d, t.y, 0, 0, 1});
    }

    /**
     * Linear search by name, done for every bone on each draw.
     */
    private BoneTimeline findBoneTimeline(String name) {
        if (animation == null) {
            return null;
        }
        for (BoneTimeline timeline : animation.boneTimelines) {
            if (timeline.name.equals(name)) {
                return timeline;
            }
        }
        return null;
    }

    private SlotTimeline findSlotTimeline(String name) {
        if (animation == null) {
            return null;
        }
        for (SlotTimeline timeline : animation.slotTimelines) {
            if (timeline.name.equals(name)) {
                return timeline;
            }
        }
        return null;
    }

    private Display2 findDisplay(String slotName, int index) {
        // A negative index, from the slot or a timeline, draws nothing.
        if (skin == null || index < 0) {
            return null;
        }
        for (SkinSlot skinSlot : skin.slots) {
            if (skinSlot.name.equals(slotName)) {
                // An index past the slot's displays draws nothing.
                return index < skinSlot.displays.size() ? skinSlot.displays.get(index) : null;
            }
        }
        return null;
    }

    @Override
    public int getIntrinsicWidth() {
        // Box size times scale; -1 reports that there is no intrinsic size.
        return armature != null && armature.boxWidth > 0 ? (int) (armature.boxWidth * scale) : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return armature != null && armature.boxHeight > 0 ? (int) (armature.boxHeight * scale) : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // Applied per slot in drawSlot, combined with each slot's own alpha.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, as slots carry their own alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
