/*
 * Runs microphone capture and speech decoding on a dedicated handler thread. start posts
 * processAudio, which prepares the grammar and search, reads 1024-sample frames, reports volume,
 * speech transitions and changing hypotheses to a listener, optionally encodes the audio to AAC,
 * and ends with a DecodeResult. DecoderConfig holds model paths and settings and builds or
 * rebuilds the native Core on that same thread, so model loading is serialised with decoding. The
 * volatile running flag links callers to the loop: stop clears it and the loop exits on its next
 * pass.
 */
package org.telrofen;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.sinaapp.bashell.VoAACEncoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jni.i51talk.asr.Cfg;
import jni.i51talk.asr.Core;

public class AsrDecoder {
	static {
		System.loadLibrary("asr_core");
	}

	private final static int FRAME_SIZE = 1024;

	/**
	 * Builder-style settings holder that also owns the native Cfg and Core; the dirty flags record
	 * what loadCore must redo on its next call.
	 */
	public static class DecoderConfig {
		static {
			System.loadLibrary("asr_core");
		}

		private String hmmDir;
		private String searchPath;
		private String dictPath;
		private String lmPath;

		private Core core;
		private Cfg cfg;
		private boolean cfgDirty = true;
		private boolean searchDirty = false;
		private int sampleRate = 0;
		private double gain = 3.0;
		private int plWindow = 5;
		private boolean debug = false;

		private void log(String line) {
			if (debug && !TextUtils.isEmpty(line)) {
				Log.e("DecoderEx", line);
			}
		}

		/**
		 * Writes the settable values over the fixed defaults; a sample rate of 0 or less keeps the
		 * engine's own -samprate, which processAudio later reads back.
		 */
		private void applyConfig(Cfg cfg) {
			cfg.setString("-hmm", hmmDir);
			cfg.setString("-dict", dictPath);
			cfg.setInt("-pl_window", plWindow);
			if (sampleRate > 0) {
				cfg.setFloat("-samprate", sampleRate);
			}
		}

		public void setPlWindow(int v, boolean dirty) {
			plWindow = v;
			if (dirty) {
				cfgDirty = true;
			}
		}

		/**
		 * Picks the cheapest step: the first call builds Cfg with fixed defaults, applies the
		 * settings and creates Core; later, a dirty config is reapplied with reinit, otherwise a
		 * dirty search reloads only the dictionary. Flags are cleared only on success; an
		 * exception returns false and leaves them set so the next call retries.
		 */
		private boolean loadCore() {
			try {
				if (core == null) {
					cfg = new Cfg();
					cfg.setBoolean("-bestpath", true);
					cfg.setInt("-vad_prespeech", 10);
					cfg.setInt("-vad_postspeech", 69);
					cfg.setFloat("-vad_threshold", 2.0);
					cfg.setFloat("-pl_pbeam", 1e-10);
					cfg.setInt("-maxhmmpf", 30000);
					cfg.setFloat("-lw", 1.0);
					cfg.setBoolean("-remove_noise", true);
					cfg.setBoolean("-remove_silence", true);

					applyConfig(cfg);
					core = new Core(cfg);
				} else if (cfgDirty) {
					applyConfig(cfg);
					core.reinit(cfg);
				} else if (searchDirty) {
					core.loadDict(dictPath);
				}
				searchDirty = false;
				cfgDirty = false;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Picks the loader by file extension and registers it under the name work before
		 * activating it; another extension only reactivates whatever work already holds, and a
		 * null path throws inside the try and yields false.
		 */
		private boolean loadSearch() {
			log("setSearch=" + searchPath);
			try {
				if (searchPath.endsWith(".gram")) {
					core.setJsgfFile("work", searchPath);
				} else if (searchPath.endsWith(".lm")) {
					core.setLmFile("work", searchPath);
				}
				core.setSearch("work");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public DecoderConfig setCfgDirty(boolean dirty) {
			cfgDirty = dirty;
			return this;
		}

		public DecoderConfig setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public DecoderConfig setSearchDirty(boolean dirty) {
			searchDirty = dirty;
			return this;
		}

		public DecoderConfig setLmPath(String path) {
			lmPath = path;
			return this;
		}

		public DecoderConfig setHmmDir(String dir) {
			log("cfgdir:" + dir);
			hmmDir = dir;
			return this;
		}

		public DecoderConfig setDictPath(String path) {
			log("dic=" + path);
			dictPath = path;
			return this;
		}

		public DecoderConfig setSampleRate(int sr) {
			sampleRate = sr;
			return this;
		}

		public DecoderConfig setGain(double gain) {
			this.gain = gain;
			return this;
		}

		public DecoderConfig setSearchPath(String searchPath) {
			this.searchPath = searchPath;
			return this;
		}

		public AsrDecoder build() {
			return new AsrDecoder(this);
		}

		public void startUtt(String uttId) {
			core.startUtt(uttId);
		}

		public void finish() {
			core.endUtt();
		}
	}

	public interface DecoderListener {
		void onProgress(int leftMs);

		void onResult(String result, boolean full);

		void onDecoded(DecodeResult result);

		void onVolume(double energyDb);

		void onStart();

		void onSpeech(boolean begin);
	}

	/**
	 * Volatile because stop and release clear it from the caller's thread while processAudio polls
	 * it on the handler thread.
	 */
	private volatile boolean running = false;
	private DecoderConfig config;
	private int timeoutSec = 10;
	private HandlerThread thread;
	private Handler handler;
	private String outputPath = null;
	private int restartIntervalMs = 0;
	private MatchEngine aligner = new MatchEngine();
	private Context context = null;
	private ArrayList<MatchEngine.Candidate> grammars;
	private MatchEngine.Candidate defaultGrammar;
	private DecoderListener listener = null;
	private boolean enabled = true;
	private Runnable processTask = new Runnable() {
		@Override
		public void run() {
			processAudio();
		}
	};

	public AsrDecoder(DecoderConfig config) {
		this.config = config;
		this.thread = new HandlerThread("AsrDecoderThread");
		this.thread.start();
		this.handler = new Handler(this.thread.getLooper());
	}

	public AsrDecoder setContext(Context context) {
		this.context = context;
		return this;
	}

	public DecoderConfig getConfig() {
		return config;
	}

	public Handler getHandler() {
		return handler;
	}

	public AsrDecoder setListener(DecoderListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Ignored while a run is in progress; otherwise the config is marked dirty so the next
	 * loadCore reinitialises the Core.
	 */
	public void setSensitivity(double gain) {
		if (running) {
			return;
		}
		config.setGain(gain);
		config.setCfgDirty(true);
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * A timeout of 0 or less keeps the previous value (10 by default); a negative interval becomes
	 * 0, which disables progress callbacks.
	 */
	public void start(int timeoutMs, int restartInterval) {
		config.log("start=" + running + ",sec=" + timeoutMs);
		if (running) {
			return;
		}
		running = true;
		this.restartIntervalMs = restartInterval <= 0 ? 0 : restartInterval;
		if (timeoutMs > 0) {
			this.timeoutSec = timeoutMs;
		}
		// Removing a still-queued run first keeps at most one pending run.
		this.handler.removeCallbacks(this.processTask);
		this.handler.post(this.processTask);
	}

	public void stop() {
		config.log("stop=" + running);
		if (!running) {
			return;
		}
		running = false;
	}

	/**
	 * Posted to the decoder thread, so it runs after any current run returns rather than during
	 * it.
	 */
	public void reloadModels() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				config.loadCore();
			}
		});
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Reports a frame's mean square level in decibels only when it moved by at least 0.001 dB; a
	 * mean square of 100 gives 20 dB.
	 */
	private static class EnergyDetector {
		private double previousEnergyDb = 0;

		private boolean hasEnergyChanged(short[] buffer) {
			double energy = 0;
			for (int i = 0; i < buffer.length; i++) {
				energy += buffer[i] * buffer[i];
			}
			final double newValue = 10 * Math.log10(energy / buffer.length);
			// An all-zero frame gives log10(0), negative infinity, and any mean square under 1 is
			// negative, so near-silence never triggers a callback.
			if (newValue < 0) {
				return false;
			}

			if ((newValue - previousEnergyDb < 0.001)
					&& (newValue - previousEnergyDb > -0.001)) {
				return false;
			}
			previousEnergyDb = newValue;
			return true;
		}
	}

	/**
	 * Converts each frame to 16-bit PCM bytes, feeds it to the AAC encoder and appends non-empty
	 * output; if the file cannot be opened, writes do nothing.
	 */
	private static class AacFileWriter {
		private byte[] buffer = new byte[FRAME_SIZE * 2];
		private VoAACEncoder encoder = null;
		private FileOutputStream output = null;

		private AacFileWriter(int sampleRate, String path) {
			encoder = new VoAACEncoder();
			encoder.Init(sampleRate, 16000, (short) 1, (short) 1);
			try {
				output = new FileOutputStream(
						AsrUtils.toFile(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		private void writeFrame(short[] buf) {
			if (buffer == null || output == null) {
				return;
			}
			int p = 0;
			int q = 0;
			// Reads exactly FRAME_SIZE samples in little-endian order, so sample 0x1234 becomes
			// bytes 0x34, 0x12.
			while (p < FRAME_SIZE) {
				final int x = buf[p];
				buffer[q++] = (byte) (x & 0xFF);
				buffer[q++] = (byte) ((x >> 8) & 0xFF);
				++p;
			}
			final byte[] dst = encoder.Enc(buffer);
			if (dst != null && dst.length > 0) {
				try {
					output.write(dst);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void close() {
			if (encoder != null) {
				encoder.Uninit();
				encoder = null;
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				output = null;
			}
		}

		@Override
		protected void finalize() throws Throwable {
			close();
			super.finalize();
		}
	}

	/**
	 * When a listener is set, every exit clears running and delivers one onDecoded: status -2 if
	 * grammar or search setup fails, -1 if no recorder opens or the first second was silent,
	 * otherwise the milliseconds of audio read.
	 */
	private void processAudio() {
		final boolean recog = isEnabled();
		if (recog) {
			if (!checkGrammar() || !config.loadSearch()) {
				running = false;
				if (listener != null) { // notify listener
					DecodeResult result = new DecodeResult();
					result.status = -2;
					aligner.fillResult(result);
					listener.onDecoded(result);
				}
				return;
			}
		}
		// Without recognition, capture still runs at 16000 Hz for volume and AAC output; with it,
		// the rate comes from the engine config.
		int sampleRate = 16000;
		if (recog) {
			sampleRate = (int) config.cfg.getFloat("-samprate");
		}
		final long begin = System.currentTimeMillis();
		long checkTime = begin + restartIntervalMs;
		final long endTime = begin + 1000 * timeoutSec;
		config.log("procAsr:sr=" + sampleRate + ",timeout=" + endTime);

		final AudioRecord rec = ArrayUtils.openRecorder(sampleRate);
		if (rec == null) {
			running = false;
			if (listener != null) {
				DecodeResult result = new DecodeResult();
				result.status = -1;
				if (recog) {
					aligner.fillResult(result);
					listener.onDecoded(result);
				} else {
					listener.onDecoded(result);
				}
			}
			return;
		}
		if (recog) {
			config.startUtt(null);
		}
		final EnergyDetector ed = new EnergyDetector();
		final AacFileWriter writer = outputPath != null ? new AacFileWriter(
				sampleRate, outputPath) : null;
		final short[] buf = new short[FRAME_SIZE];
		long readCount = 0;
		int pos = 0;
		boolean vad = recog ? config.core.getInSpeech() : false;
		final StringBuilder sb = new StringBuilder(FRAME_SIZE);
		String res = null;
		if (listener != null) {
			listener.onStart();
		}
		int detectThreshold = sampleRate;
		// samples checked for silence so far, -1 once only silence was heard
		int maxFrame = 0;
		long linearEnergy = 0;
		// Each pass either completes and processes a full frame or sleeps 10 ms; the loop ends on
		// timeout, stop, a read error or detected silence.
		while (running) {
			final long now = System.currentTimeMillis();
			if (endTime <= now) {
				break;
			}
			if (restartIntervalMs > 0 && now > checkTime && listener != null) {
				// now - endTime + timeoutSec * 1000 equals now - begin: with a 10 s timeout, 2500
				// ms after begin it passes 2500. Adding one interval to checkTime keeps one
				// callback per interval.
				listener.onProgress((int) (now - endTime + timeoutSec * 1000));
				checkTime += restartIntervalMs;
			}
			// Reads into the unfilled tail so partial reads accumulate into one frame; a negative
			// count is an error and ends the run.
			final int sz = rec.read(buf, pos, buf.length - pos);
			if (sz < 0) {
				break;
			}
			pos += sz;
			if (pos >= buf.length) {
				// Silence check over the first second: linearEnergy sums squared neighbour
				// differences across frames. Above half the samples seen, maxFrame jumps past the
				// threshold and checks stop; otherwise, after a second, maxFrame becomes -1 and
				// the run ends. At 16000 Hz that is 16 frames, 16384 samples, with the sum at most
				// 8192.
				if (maxFrame < detectThreshold) {
					int i = 1;
					while (i < buf.length) {
						final int delta = buf[i] - buf[i - 1];
						linearEnergy += delta * delta;
						++i;
					}
					maxFrame += buf.length;
					if (linearEnergy > (maxFrame >> 1)) {
						maxFrame += detectThreshold;
					} else if (maxFrame >= detectThreshold) {
						maxFrame = -1;
						break;
					}
				}
				if (listener != null && ed.hasEnergyChanged(buf)) {
					// only notify energy has changed
					listener.onVolume(ed.previousEnergyDb);
				}
				if (writer != null) {
					writer.writeFrame(buf);
				}
				// pos equals FRAME_SIZE here, so readCount counts samples: 160 frames at 16000 Hz
				// give 163840 samples, reported as 10240 ms.
				readCount += pos;
				if (recog) {
					config.core.processRaw(buf, 0, pos, false, false);
					final boolean nowVad = config.core.getInSpeech();
					if (nowVad != vad) {
						if (vad) {
							vad = false;
						} else {
							vad = true;
						}
						if (listener != null) {
							listener.onSpeech(vad);
						}
						config.log("procAsr:vad=" + vad);
					}
					res = pollHypothesis(res, false);
				}
				pos = 0;
			} else {
				try {
					Thread.sleep(10, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		if (writer != null) {
			writer.close();
		}
		rec.stop();
		rec.release();
		if (recog) {
			if (maxFrame > -1) {
				pollHypothesis(res, true);
			}
			config.finish();
		}
		running = false;
		if (listener != null) { // notify listener
			DecodeResult result = new DecodeResult();
			result.status = (int) (maxFrame < 0 ? -1 : (readCount * 1000 / sampleRate));
			if (recog) {
				aligner.fillResult(result);
				listener.onDecoded(result);
			} else {
				listener.onDecoded(result);
			}
		}
		config.log("procAsr:end");
	}

	/**
	 * Passes each hypothesis on; for a final non-null one it also scores the text unless an LM
	 * path is set, then sends a second onResult carrying the best score.
	 */
	private void notifyResult(String res, boolean full) {
		if (listener != null) {
			listener.onResult(res, full);
		}
		if (res != null && full) {
			if (config.lmPath == null) {
				aligner.scoreText(res);
			}
			if (full) {
				config.log(aligner.getDebugLog());
			}
			if (listener != null) {
				listener.onResult("score=" + aligner.getBestScore(), full);
			}
		}
	}

	/**
	 * Returns the newest hypothesis for the next call. A new non-empty one is reported once, as
	 * final when force is set; with force and no change, the previous one, possibly null, is
	 * reported as final, so a forced call reports exactly once.
	 */
	private String pollHypothesis(String prev, boolean force) {
		final String res = config.core.getHypString();
		if (res != null && res.length() > 0
				&& (prev == null || !res.equals(prev))) {
			config.log("procAsr:res=" + res);
			prev = res;
			notifyResult(res, force);
			force = false;
		}
		if (force) {
			notifyResult(prev, force);
		}
		return prev;
	}

	/**
	 * Queues native cleanup and thread quit behind any run; the local copy is needed because the
	 * field is nulled right after posting.
	 */
	public void release() {
		running = false;
		final HandlerThread t = this.thread;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (config.core != null) {
					config.core.delete();
					config.core = null;
				}
				if (config.cfg != null) {
					config.cfg.delete();
					config.cfg = null;
				}
				t.quit();
			}
		});
		this.thread = null;
		this.handler = null;
	}

	/**
	 * Dropping the per-position grammars matters because they take precedence over the default in
	 * checkGrammar.
	 */
	public boolean setGrammar(String[] words, String[] orgWords) {
		if (defaultGrammar == null) {
			defaultGrammar = new MatchEngine.Candidate(words, orgWords);
		} else {
			defaultGrammar.words = words;
			defaultGrammar.orgWords = orgWords;
		}
		if (grammars != null) {
			grammars.clear();
		}
		return true;
	}

	public int addGrammar(int pos, String[] words, String[] orgWords,
			boolean reset) {
		if (reset) {
			if (grammars != null) {
				grammars.clear();
			}
			if (defaultGrammar != null) {
				defaultGrammar.clear();
			}
		}
		if (grammars == null) {
			grammars = new ArrayList<MatchEngine.Candidate>();
		}
		MatchEngine.Candidate gr = new MatchEngine.Candidate(words, orgWords);
		gr.startPos = pos;
		grammars.add(gr);
		return pos;
	}

	/**
	 * In LM mode only the models are loaded. Otherwise queued per-position grammars win over the
	 * default; they are aligned through the loaded Core, consumed, and written as JSGF to
	 * searchPath, which loadSearch reads next, so that path must end in .gram. Returns false when
	 * no grammar is set or alignment yields null.
	 */
	public boolean checkGrammar() {
		if (config.lmPath != null) { // LM mode
			return config.loadCore();
		}
		if (!config.loadCore()) {
			return false;
		}
		ArrayList<String> grams;
		if (grammars != null && grammars.size() > 0) {
			grams = aligner.alignAll(grammars, new CoreWrapper(config.core));
			grammars.clear();
		} else if (defaultGrammar != null && defaultGrammar.words != null) {
			grams = aligner.alignOne(defaultGrammar, new CoreWrapper(
					config.core));
			defaultGrammar.clear();
		} else {
			return false;
		}
		if (grams == null) {
			return false;
		}
		return GrammarSpec.JsgfGrammar.writeJsgf(grams, config.searchPath);
	}

	public void setDebug(boolean enabled) {
		config.debug = enabled;
		aligner.setDebug(enabled);
	}

	public String getDebugLog() {
		return aligner.getDebugLog();
	}

	public void setPartialMatch(boolean skip) {
		aligner.stopOnError = skip;
	}

}
