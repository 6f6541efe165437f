/*
 * Once a video size is set, this video view measures itself to the largest size that keeps the
 * video's aspect ratio inside the width and height it is offered. Until then it measures like a
 * plain VideoView.
 */
package nordadex.cloudio.droid100.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {

  private int mVideoWidth = 0;
  private int mVideoHeight = 0;

  public AspectRatioVideoView (Context context) {
    this(context, null);
  }

  public AspectRatioVideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // If either stored dimension is zero, the default measuring is used.
    if(mVideoWidth > 0 && mVideoHeight > 0) {
      // Each ratio is video size over available size, and the larger one marks the tighter side.
      // For example, 1920x1080 in a 1000x1000 box gives a width ratio of 1.92, so the result is
      // 1000x563.
      float heightRatio = (float) mVideoHeight / (float) MeasureSpec.getSize(heightMeasureSpec);
      float widthRatio = (float) mVideoWidth / (float) MeasureSpec.getSize(widthMeasureSpec);

      int height;
      int width;

      if (heightRatio > widthRatio) {
        height = (int) Math.ceil(mVideoHeight / heightRatio);
        width = (int) Math.ceil(mVideoWidth / heightRatio);
      } else {
        height = (int) Math.ceil(mVideoHeight / widthRatio);
        width = (int) Math.ceil(mVideoWidth / widthRatio);
      }
      setMeasuredDimension(width, height);

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Sets the source video size used to keep the aspect heightRatio when measuring.
   *
   * @param w video width
   * @param h video height
   */
  public void setVideoSize(int w, int h) {
    mVideoWidth = w;
    mVideoHeight = h;
    // requestLayout makes onMeasure run again with the new size.
    getHolder().setFixedSize(w, h);
    requestLayout();
    invalidate();
  }

}
