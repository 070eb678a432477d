/*
 * Sends page file inputs to a system picker started through the activity's FilePickerLauncher. At
 * most one page callback is held in pendingCallback until deliverFileChooserResult or
 * cancelPendingFileChooser settles it. Both clear the field before answering, so a stored callback
 * gets one value. Camera, microphone and geolocation requests are refused outright.
 */
package fr.obmeto.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Denies WebView permission and geolocation requests; the only native prompt
 * offered to pages is the file chooser.
 */
public class MyWorldChromeClient extends BridgeWebChromeClient {
  /**
   * Returns whether the picker started; false or an exception answers the page with null.
   */
  interface FilePickerLauncher {
    boolean launch(Intent intent);
  }
  private final FilePickerLauncher launcher;
  private ValueCallback<Uri[]> pendingCallback;

  public MyWorldChromeClient(Bridge bridge, FilePickerLauncher launcher) {
    super(bridge);
    this.launcher = launcher;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // WebView permissions such as camera/microphone are always denied.
    try {
      request.deny();
    } catch (RuntimeException ignored) {
      // The page request is already settled.
    }
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    // The third argument is retain=false, so the refusal is not remembered and each later request
    // is refused again.
    if (callback != null) callback.invoke(origin, false, false);
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
      WebChromeClient.FileChooserParams params) {
    // An older pick is answered with null so it does not stay pending behind the new one.
    cancelPendingFileChooser();
    if (callback == null) return false;
    Intent intent;
    try {
      intent = params.createIntent();
      if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      String[] acceptTypes = params.getAcceptTypes();
      if (acceptTypes != null && acceptTypes.length > 1) {
        List<String> mimeTypes = new ArrayList<>();
        for (String type : acceptTypes) {
          if (type != null && type.contains("/") && !mimeTypes.contains(type.trim())) {
            mimeTypes.add(type.trim());
          }
        }
        // If every entry was dropped, the type from createIntent stands.
        if (!mimeTypes.isEmpty()) {
          // Several distinct MIME types: a wildcard type narrowed by
          // EXTRA_MIME_TYPES.
          intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");
          if (mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
          }
        }
      }
    } catch (RuntimeException ignored) {
      // The page is answered at once, so true still holds: the callback is settled.
      callback.onReceiveValue(null);
      return true;
    }
    // Stored before launching so the forwarded result finds it.
    pendingCallback = callback;
    boolean launched;
    try { launched = launcher.launch(intent); } catch (RuntimeException ignored) { launched = false; }
    if (!launched) cancelPendingFileChooser();
    return true;
  }

  void deliverFileChooserResult(int resultCode, Intent data) {
    ValueCallback<Uri[]> callback = pendingCallback;
    pendingCallback = null;
    if (callback == null) {
      return;
    }
    Uri[] result = null;
    if (resultCode == android.app.Activity.RESULT_OK && data != null) {
      try {
        // Multi-select returns ClipData. Example: three items with one null URI give an array of
        // two. If all are null, the result stays null and getData is not consulted.
        if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
          int count = data.getClipData().getItemCount();
          List<Uri> uris = new ArrayList<>();
          for (int index = 0; index < count; index++) {
            Uri uri = data.getClipData().getItemAt(index).getUri();
            if (uri != null) uris.add(uri);
          }
          if (!uris.isEmpty()) result = uris.toArray(new Uri[0]);
        } else if (data.getData() != null) {
          result = new Uri[]{ data.getData() };
        }
      } catch (RuntimeException ignored) {
        // A malformed ClipData entry cancels that pick instead of the activity.
      }
    }
    try {
      callback.onReceiveValue(result);
    } catch (RuntimeException ignored) {
      // The callback was already consumed.
    }
  }

  /**
   * Does nothing when no pick is pending.
   */
  void cancelPendingFileChooser() {
    ValueCallback<Uri[]> callback = pendingCallback;
    pendingCallback = null;
    if (callback != null) {
      try { callback.onReceiveValue(null); } catch (RuntimeException ignored) {
        // The callback was already consumed.
      }
    }
  }
}
