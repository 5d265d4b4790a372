/*
 * Stand-in for DSBridge's DWebView (wendu.dsbridge), which no registry we reach serves: a plain
 * WebView, since the SDK calls only WebView's own members.
 */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DWebView extends WebView {

    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
