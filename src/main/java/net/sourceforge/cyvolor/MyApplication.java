/*
 * Tinker bootstrap application that enables all patch types and hands lifecycle work to
 * AppApplication, named by a string that must match its full class name.
 */
package net.sourceforge.cyvolor;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class MyApplication extends TinkerApplication {

    /***
     * delegateClassName, 这里填写真正的Application路径
     */
    public MyApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "net.sourceforge.cyvolor.AppApplication",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
