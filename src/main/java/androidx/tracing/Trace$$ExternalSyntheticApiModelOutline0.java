package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.util.Map;

/**
 * Each method touches a platform type or member that only exists on newer Android API levels, so
 * callers must check Build.VERSION.SDK_INT before calling any of them.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static NotificationChannel m(String id, CharSequence id2, int sourceNode) {
        return new NotificationChannel(id, id2, sourceNode);
    }

    public static MediaSessionManager.RemoteUserInfo m(String packageName, int sourceNode, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, sourceNode, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map anchorMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(anchorMap);
    }

    public static DelegateLastClassLoader m(String index, ClassLoader classLoader) {
        return new DelegateLastClassLoader(index, classLoader);
    }

    public static FileSystemException m(String index) {
        return new FileSystemException(index);
    }

    public static void m_5() {
    }

    /**
     * Stores the array reference itself, not a copy, so later changes the caller makes to it show
     * up in the EditorInfo.
     */
    public static void m(EditorInfo anchorInfo, String[] context) {
        anchorInfo.contentMimeTypes = context;
    }

    public static void m$1() {
    }
}
