/*
 * WebViewActivity variant that reports itself as a top-menu activity.
 */
package jp.tornelia.module.def;

public class TopWebViewActivity extends WebViewActivity{

    @Override
    public boolean isTopMenuActivity(){
        return true;
    }
}
