// Stand-in for ConnectSDK's MediaPlayer capability: its launch listener and launch result.
package com.connectsdk.service.capability;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaPlayer {
    interface LaunchListener extends ResponseListener<MediaLaunchObject> {}

    class MediaLaunchObject {
        public final DeviceService service;

        public MediaLaunchObject(DeviceService service) {
            this.service = service;
        }
    }
}
