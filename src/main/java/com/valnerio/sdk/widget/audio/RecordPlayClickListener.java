/*
 * Plays one voice attachment at a time through a single MediaPlayer and animates the icon of the
 * row that is playing. start stops any current playback and resolves a source with getSource. It
 * then prepares the player asynchronously, and playback begins in onPrepared. The player and the
 * playing row's attachment and icon live in fields that stopPlay clears. Completion, errors and
 * setup failures all go through stopPlay, which releases the player and restores the icon.
 */
package com.valnerio.sdk.widget.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.widget.ImageView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;

import java.io.File;

/**
 * Plays voice messages. One instance is shared by all audio rows: each tap sets the row's data
 * with setRecordPlayData, then calls start. Tapping while something plays stops it; tapping the
 * row that plays only stops it. The row's icon is animated while playing and set back to
 * yuyinfasongwd_3 afterwards.
 */
public class RecordPlayClickListener {
    private static final String TAG = RecordPlayClickListener.class.getSimpleName();

    private Context context;
    private Attachment attachment;
    private ImageView playIcon;

    private MediaPlayer mediaPlayer;
    /**
     * These fields track the row that owns mediaPlayer. They are kept apart from attachment and
     * playIcon because the next tap overwrites those before start runs, and stopPlay must reset
     * the old row's icon, not the new one.
     */
    private Attachment playingAttachment;
    private ImageView playingIcon;

    public RecordPlayClickListener(Context context) {
        this.context = context;
    }

    public void setRecordPlayData(Attachment attachment, ImageView playIcon) {
        this.attachment = attachment;
        this.playIcon = playIcon;
    }

    /**
     * @param isLeft the message is on the agent (left) side; both sides use the same frames
     */
    public void start(boolean isLeft) {
        if (mediaPlayer != null) {
            // The row is compared by reference before stopPlay clears playingAttachment. A second
            // tap on the playing row only stops it; a tap on another row stops the old one and
            // goes on to play.
            boolean sameRow = playingAttachment == attachment;
            stopPlay();
            if (sameRow) {
                return;
            }
        }
        // An attachment with no existing local file and no contentUrl yields an empty source, and
        // nothing plays.
        String source = getSource(attachment);
        if (TextUtils.isEmpty(source)) {
            return;
        }
        playingAttachment = attachment;
        playingIcon = playIcon;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(source);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlay();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
            // The animation starts at once, before onPrepared, so the icon already moves while the
            // audio is loading.
            startAnimation();
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            // Releases the half-set-up player and resets the icon, so the next tap plays instead
            // of being taken as a stop.
            stopPlay();
            ToastUtils.showToast("语音播放失败");
        }
    }

    /**
     * The local file when it is on this device, else the remote attachment address.
     */
    private String getSource(Attachment attachment) {
        if (attachment == null) {
            return "";
        }
        // The local file is used only if it still exists on disk; otherwise the remote copy is
        // used.
        if (!TextUtils.isEmpty(attachment.localUrl) && new File(attachment.localUrl).exists()) {
            return attachment.localUrl;
        }
        String url = attachment.contentUrl;
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // A contentUrl that contains no scheme is taken as relative to the server: the host is
        // prefixed to the API path built by Utils.replaceURL.
        if (!url.contains("http://") && !url.contains("https://")) {
            return EweiDeskInfo.getmHost() + Utils.replaceURL("/api/attachment/{contentUrl}", url);
        }
        return url;
    }

    private void startAnimation() {
        if (playingIcon == null) {
            return;
        }
        playingIcon.setImageResource(R.drawable.ewei_voice_play_anim);
        Drawable drawable = playingIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    private void stopPlay() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playingIcon != null) {
            Drawable drawable = playingIcon.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
            playingIcon.setImageResource(R.mipmap.yuyinfasongwd_3);
        }
        // Clearing these lets a later tap on the same row play it again instead of being treated
        // as a stop.
        playingAttachment = null;
        playingIcon = null;
    }
}
