// Stand-in for ConnectSDK's AirPlayService: sends photos to an AirPlay receiver (HTTP PUT /photo)
// and stops it (HTTP POST /stop).
package com.connectsdk.service;

import android.net.Uri;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class AirPlayService extends DeviceService {

    public AirPlayService(ConnectableDevice device) {
        super(device);
    }

    @Override
    public String getServiceName() {
        return "AirPlay";
    }

    public void displayImage(final String url, String mimeType, String title, String description, String iconSrc, final MediaPlayer.LaunchListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Reads the image from the local file at the URL's path and ignores the other
                    // arguments, where ConnectSDK's fetches the image from the URL itself.
                    byte[] body = Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath());
                    send("PUT", "photo", body);
                    reply(listener, new MediaPlayer.MediaLaunchObject(AirPlayService.this), null);
                } catch (Exception e) {
                    reply(listener, null, new ServiceCommandError(0, e.toString(), e));
                }
            }
        }).start();
    }

    public void stop(final ResponseListener<Object> listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    send("POST", "stop", new byte[0]);
                    reply(listener, null, null);
                } catch (Exception e) {
                    reply(listener, null, new ServiceCommandError(0, e.toString(), e));
                }
            }
        }).start();
    }

    private void send(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + device.getIpAddress() + ":" + device.getPort() + "/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }

    private static <T> void reply(final ResponseListener<T> listener, final T result, final ServiceCommandError error) {
        if (listener == null)
            return;
        Util.runOnUI(new Runnable() {
            @Override public void run() {
                if (error == null) listener.onSuccess(result);
                else listener.onError(error);
            }
        });
    }
}
