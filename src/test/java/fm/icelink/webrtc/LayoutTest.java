/*
 * Drives AndroidLayoutManager in every LayoutMode and checks where it puts the local view and the
 * remote views inside a FrameLayout, after adds, a container resize and a removal. The manager
 * places all views in one child group sized to the container, with remotes in one row in the order
 * added. The mode decides whether the local view floats small on top (FloatLocal) or fills the
 * group behind small remotes.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest
{
    private static int w(View v)
    {
        // Reads the size the manager assigned through layout params rather than a measured size.
        return v.getLayoutParams().width;
    }

    private static int h(View v)
    {
        return v.getLayoutParams().height;
    }

    private static void inside(View v, int cw, int ch)
    {
        assertTrue(v.getX() >= 0 && v.getY() >= 0 && w(v) > 0 && h(v) > 0);
        assertTrue(v.getX() + w(v) <= cw && v.getY() + h(v) <= ch);
    }

    private static void check(LayoutMode m, View l, View[] rs, int cw, int ch)
    {
        // Runs pending main-looper tasks first, so any relayout the manager posted has finished
        // before positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every view must share this parent, whose own params must equal the container size.
        ViewGroup in = (ViewGroup) l.getParent();
        assertEquals(cw, w(in));
        assertEquals(ch, h(in));
        int sum = 0;
        View prev = null;
        inside(l, cw, ch);
        for (View v : rs)
        {
            assertSame(in, v.getParent());
            inside(v, cw, ch);
            if (prev != null)
            {
                // Each remote starts at or to the right of the previous one's right edge on the
                // same top line, giving a left-to-right row in add order.
                assertTrue(prev.getX() + w(prev) <= v.getX());
                assertEquals(prev.getY(), v.getY(), 0);
            }
            prev = v;
            sum += w(v);
        }
        if (m == LayoutMode.FloatLocal)
        {
            assertTrue(w(l) <= cw / 2 && h(l) <= ch / 2 && w(l) < w(prev) && h(l) < h(prev));
            assertTrue(sum > cw / 2 && h(prev) > ch / 2);
            // The last child draws on top, so the small local view stays visible over the remotes.
            assertSame(l, in.getChildAt(in.getChildCount() - 1));
        }
        else
        {
            assertTrue(l.getX() == 0 && l.getY() == 0 && w(l) == cw && h(l) == ch);
            assertTrue(w(prev) <= cw / 2 && h(prev) <= ch / 2);
            assertSame(l, in.getChildAt(0));
        }
    }

    // Guards both layout modes: placement, relayout on add, on container resize and on removal.
    @Test
    public void placesViewsAndRelaysOut()
    {
        Context c = RuntimeEnvironment.getApplication();
        for (LayoutMode m : LayoutMode.values())
        {
            FrameLayout box = new FrameLayout(c);
            AndroidLayoutManager lm = new AndroidLayoutManager(box, new LayoutPreset(m));
            View l = new View(c);
            View a = new View(c);
            View b = new View(c);
            box.layout(0, 0, 800, 600);
            lm.addRemoteVideoControl("a", a);
            lm.setLocalVideoControl(l);
            lm.addRemoteVideoControl("b", b);
            check(m, l, new View[] { a, b }, 800, 600);
            // Swapping to portrait must trigger a relayout on its own, without another add.
            box.layout(0, 0, 600, 800);
            check(m, l, new View[] { a, b }, 600, 800);
            lm.removeRemoteVideoControl("a");
            check(m, l, new View[] { b }, 600, 800);
            assertNull(a.getParent());
        }
    }
}
