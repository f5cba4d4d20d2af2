/*
 * Keeps a record of whether the app's bundled asset files have already been copied, stored in the
 * shared preference store under need_copy_assets, behind a lazily created single instance. The
 * stored value means "copied", so needCopyAssets returns its negation. setLogger must be called
 * before either method runs, because the static logger starts as null and both methods may log.
 */
package proj.entry;

import proj.debug.Logger;
import proj.store.PreferenceStore;

public class AssetsHelper
        implements Constant {

    private static Logger logger = null;

    private static AssetsHelper instance = null;

    private AssetsHelper() {
        // NOT USED
    }

    public static AssetsHelper getInstance() {
        if (instance == null)
            instance = new AssetsHelper();
        return instance;
    }

    public static void setLogger(Logger logger) {
        AssetsHelper.logger = logger;
    }

    /**
     * 是否要拷贝应用内置资源文件
     * @return true:要拷贝，false:不需要拷贝
     */
    public boolean needCopyAssets() {
        if (!PreferenceStore.getInstance().getBoolean("need_copy_assets")) {
            // 尚未拷贝，需要拷贝
            return true;
        } else {
            // 已拷贝，无需拷贝
            logger.debug("sp:assets has copied");
            return false;
        }
    }

    /**
     * 设置资源文件是否拷贝的
     * @param flag 是否拷贝的标志
     */
    public void setAssetsCopied(boolean flag) {
        PreferenceStore.getInstance().put("need_copy_assets", flag);
        logger.debug("sp:assets set copied:" + flag);
    }

}
