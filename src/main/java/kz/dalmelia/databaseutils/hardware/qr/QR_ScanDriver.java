package kz.dalmelia.databaseutils.hardware.qr;

import android.app.Activity;
import android.content.Context;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * The fallback for a device without a known reader: there is no reader to open or claim, so its
 * reads come only from what the screens take themselves (keyboard wedge, manual entry).
 */
public class QR_ScanDriver extends ScanDriver {

    public QR_ScanDriver(Context context, Activity activity, ScanService scanService) {
        super(context, activity, scanService);
    }

    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
    }
}
