package scratchgallery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.thumbnailbrowser.ThumbnailGalleryActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScratchPullTest {
    void run(String mode) {
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        ThumbnailGalleryActivity a = Robolectric.buildActivity(ThumbnailGalleryActivity.class).setup().get();
        SwipeRefreshLayout layout = a.findViewById(R.id.swipeRefreshLayout);
        final boolean[] fired = {false};
        layout.setOnRefreshListener(() -> fired[0] = true);
        long t = SystemClock.uptimeMillis();
        System.out.println("SCRATCH " + mode + " enabled=" + layout.isEnabled() + " h=" + layout.getHeight());
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 610; y += 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        System.out.println("SCRATCH " + mode + " refreshing=" + layout.isRefreshing() + " fired=" + fired[0]);
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("SCRATCH " + mode + " after idle fired=" + fired[0]);
    }

    @Test
    public void legacy() { run("legacy"); }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeMode() { run("native"); }
}
