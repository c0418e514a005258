package support;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Reads what reached Unity: UnityPlayer's stand-in logs each message under its tag.
 */
public class UnityLog {

    /** The messages sent to Unity since the last call, as "GameObject.Method(message)". */
    public static List<String> take() {
        List<String> messages = new ArrayList<String>();
        // Only lines under UnityPlayer.LOG_TAG count as messages to Unity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        // Clears every tag, not only Unity's, so other tags such as "appnext" start empty too.
        ShadowLog.clear();
        return messages;
    }
}
