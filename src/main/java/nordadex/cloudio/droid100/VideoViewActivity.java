/*
 * Plays one stream from the Intent extras and shows its title, plus an image and description when
 * an image is given. The title, artwork and controller are set up first. setVideoPath is called
 * last. Playback begins only in the prepared callback, once the player knows the video's size.
 */
package nordadex.cloudio.droid100;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nordadex.cloudio.droid100.utils.AspectRatioVideoView;

/**
 * Plays "streaming_url". "should_hide_controls" leaves out the media controller; "stream_name" or
 * "name" is the title, and music passes its "image" and "description" to show while it plays.
 */
public class VideoViewActivity extends ActionBarActivity {

    private AspectRatioVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        Bundle extras = getIntent().getExtras();
        // Bundle.getString with a default returns the default when "stream_name" is absent, so
        // "name" is the fallback; with neither, title is null and the activity keeps its existing
        // title.
        String title = extras.getString("stream_name", extras.getString("name"));
        if (title != null) {
            setTitle(title);
        }

        String image = extras.getString("image");
        // Without an "image" extra, the image and description views are left as the layout sets
        // them.
        if (image != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(this).load(image).placeholder(R.drawable.default200).into(imageView);
            TextView textViewDescription = (TextView) findViewById(R.id.textView_description);
            textViewDescription.setVisibility(View.VISIBLE);
            textViewDescription.setText(extras.getString("description"));
        }

        mVideoView = (AspectRatioVideoView) findViewById(R.id.videoView);
        // getBoolean defaults to false, so the controller is attached unless the extra is
        // explicitly true.
        if (!extras.getBoolean("should_hide_controls")) {
            mVideoView.setMediaController(new MediaController(this));
        }
        // The listener is registered before setVideoPath, so it is in place when the preparation
        // started by that call completes.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The video's width and height are only known once prepared; they are handed to
                // the view before start.
                mVideoView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                mVideoView.start();
            }
        });
        mVideoView.setVideoPath(extras.getString("streaming_url"));
    }

}
