/*
 * Fragment that previews one video with a tap-to-play overlay and an optional delete button.
 * newInstance refuses a null Uri and stores the fixed video layout, the flags and the Uri in the
 * arguments. onViewCreated binds the inherited Uri to a VideoView, attaches a MediaController, and
 * wires the play icon and the delete button. onPause pauses the VideoView and onDestroy suspends
 * it; videoView is only set once onViewCreated has run with a Uri. Deletion always reports slot 1
 * and sends a video-specific broadcast that carries no index.
 */
package com.cyrator.timeeggs.galaxy.mediapreview;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;

import java.util.ArrayList;

/**
 * Preview of a single video.
 * Use the {@link MediaVideo1Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaVideo1Fragment extends absMediaPreFragment {

    private static final int mFragID = R.layout.fragment_video;

    private VideoView videoView;
    private ImageView videoPlayIcon;

    public MediaVideo1Fragment() {
    }

    public static MediaVideo1Fragment newInstance(Uri videoUri, boolean isLocal_, boolean isShowActionButton_) {

        // Returns null instead of a fragment when there is no video, so callers must check the
        // result.
        if (null==videoUri) return null;

        // Fills the shared MediaHelper maps, although this fragment looks up its views through its
        // own IDs.
        MediaHelper.initData();

        MediaVideo1Fragment fragment = new MediaVideo1Fragment();
        Bundle args = new Bundle();
        args.putInt("MainLayout", mFragID);
        args.putBoolean("IsShowActionButton", isShowActionButton_);
        args.putBoolean("IsLocal", isLocal_);
        args.putParcelable("VideoUri", videoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning here leaves videoView null, which both onPause and onDestroy check for.
        if (videoUri == null) return;

        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        videoView.setVideoURI(videoUri);
        videoView.setVisibility(View.VISIBLE);

        MediaController mediaController = new MediaController(getActivity());
        mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {

            @Override
            public void start() {

            }

            @Override
            public void pause() {

            }

            @Override
            public int getDuration() {
                return 0;
            }

            @Override
            public int getCurrentPosition() {
                return 0;
            }

            @Override
            public void seekTo(int i) {

            }

            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public int getBufferPercentage() {
                return 0;
            }

            @Override
            public boolean canPause() {
                return false;
            }

            @Override
            public boolean canSeekBackward() {
                return false;
            }

            @Override
            public boolean canSeekForward() {
                return false;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }
        });


        // The controller is attached only after the VideoView already has its Uri.
        videoView.setMediaController(mediaController);
        videoPlayIcon = (ImageView) rootView.findViewById(R.id.video_view_play_icon);
        videoPlayIcon.setVisibility(View.VISIBLE);

        // Playback starts only from this tap, and the icon becomes INVISIBLE, so it keeps its
        // space in the layout.
        videoPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.start();
                videoPlayIcon.setVisibility(View.INVISIBLE);

            }
        });

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageDeleteButton);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A single video always reports index 1 to the listener.
                doDeleteFromPreview(1);
            }
        });
        imageButton.setVisibility(isShowActionButton ? View.VISIBLE : View.GONE);
    }

    public void onDestroy() {
        super.onDestroy();

        // videoView is still null if onViewCreated returned early or never ran.
        if (null != videoView) {
            videoView.suspend();
        }
    }

    public void onPause() {
        super.onPause();

        // Stops playback while the fragment is not in the foreground; the same null guard applies.
        if (null != videoView) {
            videoView.pause();
        }
    }

    @Override
    void doDeleteFromPreview(int index) {
        if (mListener != null) mListener.onItemRemoved(index);
        // Unlike the photo grid, this broadcast carries no index.
        JTLocalBroadcastHelper.sendBrodcast_DeleteMediaVideoFromMedia();
    }

    @Override
    void doClickedMedia(int index,ArrayList<View> viewlist) {
        // Only the listener is notified; no broadcast is sent for a video click.
        if (mListener != null) mListener.onItemClicked(index,viewlist);
    }

}
