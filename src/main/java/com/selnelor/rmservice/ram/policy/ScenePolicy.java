/*
 * Classifies the current scene from the input source, a monkey check and webview playback, then
 * adjusts a Policy's flag to suit it. updateFlag first refreshes mSceneType from policy.msg. It
 * then ORs in reclaim bits for the normal and monkey scenes, clears the flag for webview playback,
 * and leaves it unchanged for media.
 */
package com.selnelor.rmservice.ram.policy;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.SourceManager;
import com.selnelor.android.tvapi.vo.TimingInfo;
import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.ram.RamUtils;

public class ScenePolicy implements IPolicy {
    private static final String TAG = "HiRMS_RamManager";
    private int mSceneType = SCENCE_TYPE_NORMAL;

    private static final int SCENCE_TYPE_NORMAL = 1;
    private static final int SCENCE_TYPE_MEDIA = 2;
    private static final int SCENCE_TYPE_MONKEY = 3;
    private static final int SCENCE_TYPE_WEBVIEW_PLAYBACK = 4;

    @Override
    public void updateFlag(Policy policy) {
        if (policy == null) {
            return;
        }

        int newFlag = policy.flag;

        // This must run before the switch, because the switch reads the mSceneType it sets.
        updateSceneType(policy.msg);

        switch (mSceneType) {
            case SCENCE_TYPE_NORMAL:
                // reclaim all and drop cache all
                newFlag = newFlag | Policy.FLAG_DROP_CACHE_ALL
                    | Policy.FLAG_KERNEL_RECLAIM_ALL;
                break;
            case SCENCE_TYPE_MONKEY:
                newFlag = newFlag | Policy.FLAG_DROP_CACHE_1
                    | Policy.FLAG_KERNEL_RECLAIM_1;
                break;
            case SCENCE_TYPE_WEBVIEW_PLAYBACK:
                // no reclaim actions during webview playback
                newFlag = newFlag & 0;
                break;
            default:
                break;
        }

        policy.updateFlag(newFlag);
    }

    /**
     * Later checks override earlier ones: webview playback beats monkey, and monkey beats media.
     * With none of them true, the scene is normal.
     */
    private void updateSceneType(String topActivity) {
        int newSceneType = SCENCE_TYPE_NORMAL;
        SourceManager sourceManager = HitvManager.getInstance().getSourceManager();
        // Media needs both this source id and a timing with positive width and height; a 0x0
        // timing stays normal.
        if (sourceManager.getCurSourceId(0) == 13) {
            // only a valid timing counts as media playback
            TimingInfo ti = sourceManager.getTimingInfo();
            if (ti.getiWidth() > 0 && ti.getiHeight() > 0) {
                newSceneType = SCENCE_TYPE_MEDIA;
            }
        }

        if (RamUtils.isMonkeyRunning()) {
            newSceneType = SCENCE_TYPE_MONKEY;
        }

        if (RamUtils.isWebviewPlaying(topActivity)) {
            newSceneType = SCENCE_TYPE_WEBVIEW_PLAYBACK;
        }

        mSceneType = newSceneType;

        LogHelper.debug(TAG, "updateSceneType: msg = " + topActivity + " scene = " + mSceneType);
    }
}
