/*
 * Starts VideoViewActivity with the extras each kind of content sends and checks the path handed
 * to the VideoView, whether a media controller is attached, and which of the image and description
 * views show. The last test measures AspectRatioVideoView on its own to check that it keeps the
 * video's ratio inside the space it is given.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import nordadex.cloudio.droid100.utils.AspectRatioVideoView;

/** VideoViewActivity as the content screens start it. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @Test
    public void channelPlaysItsStreamUnderItsNameWithoutControls() {
        // A channel passes its title as stream_name, while music passes it as name.
        VideoViewActivity player = play(new Intent().putExtra("stream_name", "Sport One")
                .putExtra("streaming_url", "http://streams.example/live/sportone.m3u8")
                .putExtra("should_hide_controls", true));
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals("http://streams.example/live/sportone.m3u8", shadowOf(video).getVideoPath());
        // Robolectric never prepares media, so the test fires the activity's prepared listener by
        // hand; playback starts from inside it.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        // VideoView keeps its controller in the private field mMediaController; null means none
        // was attached when controls are hidden.
        assertNull(ReflectionHelpers.getField(video, "mMediaController"));
        assertEquals("Sport One", player.getTitle().toString());
        // A channel shows no image.
        assertEquals(View.GONE, player.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void musicPlaysWithControlsAndShowsItsImageAndDescription() {
        VideoViewActivity player = play(new Intent().putExtra("name", "Blue Hour")
                .putExtra("streaming_url", "http://streams.example/music/blue-hour.m3u8")
                .putExtra("should_hide_controls", false).putExtra("media_type", "audio")
                .putExtra("image", "http://images.example/music/blue-hour_125x125.jpg")
                .putExtra("description", "Late-night jazz."));
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals("http://streams.example/music/blue-hour.m3u8", shadowOf(video).getVideoPath());
        // With should_hide_controls false a controller is attached.
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
        assertEquals("Blue Hour", player.getTitle().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.imageView).getVisibility());
        TextView description = (TextView) player.findViewById(R.id.textView_description);
        // Music with a description shows it below the image.
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Late-night jazz.", description.getText().toString());
    }

    @Test
    public void videoSizeSetBeforeLayoutKeepsItsAspectRatioInTheSpaceGiven() {
        // Built on the application context with no activity, since only its measuring is under
        // test.
        AspectRatioVideoView video = new AspectRatioVideoView(RuntimeEnvironment.getApplication());
        video.setVideoSize(640, 360);
        video.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // The 640x360 video is 16:9, so in an exact 1280 by 1280 space the full width is kept and
        // the height becomes 1280 * 360 / 640 = 720.
        assertEquals(1280, video.getMeasuredWidth());
        assertEquals(720, video.getMeasuredHeight());
    }

    private static VideoViewActivity play(Intent extras) {
        // The given extras are copied onto an explicit intent for VideoViewActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtras(extras);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }
}
