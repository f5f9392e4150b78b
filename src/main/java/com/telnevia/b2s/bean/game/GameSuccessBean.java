/*
 * Serializable result of a finished game, reusing GameInfoBean.Close and holding an int array, a
 * score string and share fields.
 */
package com.telnevia.b2s.bean.game;

import com.telnevia.b2s.bean.ShareLink;

import java.io.Serializable;

public class GameSuccessBean implements Serializable {

    public String id;
    public int cardIndex;

    public int[] suipianList;
    public String score;
    public GameInfoBean.Close close;
    public ShareLink shareLink;
    public String dubId;
    public String townName;
    public String shareId;
    public String shareUrl;

}
