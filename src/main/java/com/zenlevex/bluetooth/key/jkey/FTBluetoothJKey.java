/*
 * Drives a Bluetooth key through one process-wide instance. Initialize registers a Bluetooth state
 * receiver and creates the scanned-device map. StartScan fills that map through
 * DeviceScanListener, filtering on service7Uuid. Connect looks up a scanned device, starts the
 * link and schedules a timeout task, and SendAndRecvAsync writes data and schedules a receive
 * timeout. The listener and task classes get this object and share its fields connectDevice,
 * cDevice and scheduledFuture, plus the static isInit, mContext and findUUID. Callers use
 * getInstance, then Initialize, before the other calls. Finalize tears everything down and drops
 * the singleton.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.GattUuids;
import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothChecker;
import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothEnabler;
import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothStateReceiver;
import com.zenlevex.bluetooth.sdk.bluetoothutil.LocationPermissionChecker;
import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import proguard.zenlevex.bond.BondEnabler;
import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;
import proguard.zenlevex.device.StateListener;
import proguard.zenlevex.power.WakeLockHelper;
import proguard.zenlevex.scan.ScanFilter;
import proguard.zenlevex.scan.ScanFilterBuilder;
import proguard.zenlevex.scan.ScanManager;

public class FTBluetoothJKey implements IFTBluetoothKeyInterface {

    private static final String SDK_VERSION = "1.1.6";
    private static final int FT_COMMTYPE_BT3 = 3;
    private static final int FT_COMMTYPE_BT4 = 4;
    private static final int CLASSIC_BUFFER_SIZE = 1024;
    /**
     * Created by getInstance and set to null by ftBTKeyComm_Finalize, so the next getInstance
     * after a finalize builds a fresh object.
     */
    private static FTBluetoothJKey mFTBluetoothJKey;
    /**
     * Static and overwritten on every getInstance call, so each instance method uses the context
     * most recently passed in.
     */
    static Context mContext;
    /**
     * Gates scan, connect, direct connect, disconnect and send. It becomes true only after the
     * Bluetooth state check in ftBTKeyComm_Initialize passes.
     */
    private static boolean isInit = false;
    /**
     * Monitor that checkBlePermission waits on until its BondListener reports finished.
     */
    Object mBondLock = new Object();
    private BluetoothStateReceiver btStateChangedReceiver;
    /**
     * Read by sendDataAsync: while it is false, every BLE send fails with FT_BTkey_MATCH_UUID_FAIL
     * before anything is written.
     */
    static boolean findUUID = false;
    /**
     * Packet size passed to write for BLE devices; classic devices use CLASSIC_BUFFER_SIZE of 1024
     * instead.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    IFTConnectEventCallback mFTConnectEventCallback;
    IFTRecvDataEventCallback mFTRecvDataEventCallback;
    /**
     * Maps each device reported by a scan to the object that can connect to it. It is null until
     * ftBTKeyComm_Initialize, is emptied at each scan start and in finalize, and is queried by
     * connect, disconnect and send.
     */
    Map<FTBluetoothDevice, AbstractBluetoothDevice> ScanedDevMap;
    /**
     * Cleared by ftBTKeyComm_ConnectDirectly before each direct-connect scan.
     */
    FTBluetoothDevice targetDevice = null;
    /**
     * Set by ftBTKeyComm_Connect before the link attempt. Disconnect, send and finalize use it as
     * the key into ScanedDevMap.
     */
    FTBluetoothDevice connectDevice = null;
    /**
     * While non-null, ftBTKeyComm_Connect refuses with FT_BTKey_ALREADY_CONNECTED.
     */
    FTBluetoothDevice cDevice = null;
    /**
     * Single thread that runs the connect and receive timeout tasks; ftBTKeyComm_Finalize shuts it
     * down.
     */
    private ScheduledExecutorService timerExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * One field holds both the connect timeout and the receive timeout, so while either is
     * pending, a send is refused.
     */
    ScheduledFuture<?> scheduledFuture; //延时任务
    //连接设备超时标志
    boolean isConnectTimeOut = false; // 是否连接设备超时
    int reConnectTimes = 2; // 重连次数

    /**
     * Replaced by ftBTKeyComm_SetLibLanguage; setLanguage swaps any unsupported value for English.
     */
    private Locale mLocale = Locale.CHINESE;

    /**
     * Passed to every device.connect call so that link state changes reach this object.
     */
    final StateListener bluetoothConnCallback = new ConnectStateListener(this);

    private FTBluetoothJKey(Context context) {
        mContext = context;
    }

    /**
     * Not synchronized. The first call creates the instance, and later calls only replace the
     * shared context.
     */
    public static FTBluetoothJKey getInstance(Context context) {
        if (mFTBluetoothJKey == null) {
            mFTBluetoothJKey = new FTBluetoothJKey(context);
        } else {
            mContext = context;
        }
        return mFTBluetoothJKey;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Initialize() {
        // 初始化蓝牙广播事件接收器
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, so it must be unregistered there in
        // ftBTKeyComm_Finalize. The receiver and the map are set up before the state check, so a
        // failed check still leaves them in place with isInit false.
        // A repeated call keeps the receiver already registered.
        if (btStateChangedReceiver == null) {
            btStateChangedReceiver = new BluetoothStateReceiver();
            mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, filter);
        }
        // A new map on each call discards devices found before a re-initialize.
        ScanedDevMap = new ConcurrentHashMap<>();

        FtResult state = BluetoothChecker.getBluetoothState();
        if (state != FtResult.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(state.getCode());
        }

        // A missing location permission is only logged.
        LocationPermissionChecker.checkLocationPermission(mContext);
        isInit = true;
        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    @Override
    public void ftBTKeyComm_Finalize() {
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }
        ScanManager.stopScan();
        if (connectDevice != null) {
            // This lookup must run before the map is cleared below, or the connected device could
            // not be cancelled.
            AbstractBluetoothDevice device = ScanedDevMap.get(connectDevice);
            if (device != null)
                device.cancel();
        }
        if (ScanedDevMap != null) {
            ScanedDevMap.clear();
        }
        // The next instance has a timer thread of its own, so this one's ends.
        timerExecutor.shutdownNow();
        // Any reference still held to this object now gets FT_BTkey_NOT_INIT from the guarded
        // calls, because isInit is false.
        mFTBluetoothJKey = null;
        mContext = null;
        isInit = false;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_StartScan(int dev_type, int timeout, IFTScanCallback scanCallback) {
        if (!isInit) {
            return FTBtKeyErrCode.FT_BTkey_NOT_INIT;
        }
        FtResult state = BluetoothChecker.getBluetoothState();
        if (state != FtResult.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(state.getCode());
        }

        DeviceInfo type;
        // Only 3 (classic) and 4 (LE) are accepted; any other value returns FT_BTkey_PARA_ERR.
        if (dev_type == FT_COMMTYPE_BT3) {
            type = DeviceInfo.BLUETOOTH_CLASSIC;
        } else if (dev_type == FT_COMMTYPE_BT4) {
            type = DeviceInfo.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        if (scanCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // A timeout of zero or less becomes 30 before it is passed to ScanManager.
        if (timeout <= 0) {
            timeout = 30;
        }
        // Emptied before the new scan, so a device from an earlier scan can no longer be passed to
        // ftBTKeyComm_Connect.
        if (ScanedDevMap != null) {
            ScanedDevMap.clear();
        }
        List<ScanFilter> scanFilters = new ArrayList<>();
        // Only devices advertising service7Uuid pass the scan filter.
        UUID[] uuids = {GattUuids.service7Uuid};
        scanFilters.add(new ScanFilterBuilder().addServiceUuids(uuids).build());
        return FTBtKeyErrCode.mapErrorCode(ScanManager.startScan(mContext, type, timeout, scanFilters, new DeviceScanListener(this, scanCallback)).getCode());
    }

    @Override
    public void ftBTKeyComm_StopScan() {
        // Has no isInit check, so it can be called at any time.
        ScanManager.stopScan();
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice ftBluetoothDevice, int dwTimeOut, IFTConnectEventCallback connectCallback) {
        if (!isInit) {
            return FTBtKeyErrCode.FT_BTkey_NOT_INIT;
        }
        if (ftBluetoothDevice == null || connectCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // An empty map means no scan has reported a device yet.
        if (ScanedDevMap == null || ScanedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED;
        }
        AbstractBluetoothDevice device;
        device = ScanedDevMap.get(ftBluetoothDevice);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED;
        }
        // Checked only after the lookup succeeds, so an unknown device reports FIND_DEVICE_FAILED
        // even while another device is connected.
        if (cDevice != null) {
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        }
        // The value is in seconds, as the schedule call below shows; for example 0 or -5 becomes a
        // 30-second limit.
        if (dwTimeOut <= 0) {
            dwTimeOut = 30;
        }
        mFTConnectEventCallback = connectCallback;
        // Built from the raw BluetoothDevice alone and assigned before the connect attempt,
        // whether or not that attempt starts.
        connectDevice = new FTBluetoothDeviceBuilder(ftBluetoothDevice.getBluetoothDevice()).build();
        FtResult connect = device.connect(mContext, bluetoothConnCallback);
        // A timeout is scheduled only when the attempt starts. Any earlier pending future is
        // cancelled first, so one timeout at most is live.
        if (connect == FtResult.FT_SUCCESS) {
            isConnectTimeOut = false;
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            }
            //延时任务
            scheduledFuture = timerExecutor.schedule(new ConnectTimeoutTask(this), dwTimeOut, TimeUnit.SECONDS);
        }

        return FTBtKeyErrCode.mapErrorCode(connect.getCode());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int dev_type, String bleId, int dwTimeOut, IFTConnectEventCallback connectCallback) {
        if (!isInit) {
            return FTBtKeyErrCode.FT_BTkey_NOT_INIT;
        }
        if (TextUtils.isEmpty(bleId) || connectCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        if (dwTimeOut <= 0) {
            dwTimeOut = 30;
        }
        // The start time, bleId and timeout go to TargetDeviceScanCallback, and the scan below
        // runs for that same dwTimeOut.
        long startConnectTime = System.currentTimeMillis();
        targetDevice = null;
        // The code returned is only the scan-start result; how the connection turns out reaches
        // connectCallback later.
        return ftBTKeyComm_StartScan(dev_type, dwTimeOut,
                new TargetDeviceScanCallback(this, bleId, dwTimeOut, startConnectTime,
                        connectCallback));
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice ftBluetoothDevice) {
        if (!isInit) {
            return FTBtKeyErrCode.FT_BTkey_NOT_INIT;
        }
        if (ftBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // The argument is only checked for null; the device actually cancelled is always the one
        // recorded in connectDevice.
        AbstractBluetoothDevice device = connectDevice == null ? null : ScanedDevMap.get(connectDevice);
        if (device == null) { // 没有已连接设备
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        device.cancel();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean bEnable) {
        FtResult state = BluetoothChecker.getBluetoothState();
        if (state != FtResult.FT_SUCCESS) {
            // Only the not-enabled state with bEnable set tries to switch Bluetooth on; every
            // other failing state is returned unchanged.
            if (state == FtResult.FT_BT_NOT_ENABLED && bEnable) {
                BluetoothEnabler enabler = new BluetoothEnabler(mContext);
                enabler.startBluetooth();
                boolean result = enabler.awaitBluetoothEnabled();
                // The result of awaitBluetoothEnabled chooses between success and
                // FT_ENABLE_BT_FAIL.
                state = result ? FtResult.FT_SUCCESS : FtResult.FT_ENABLE_BT_FAIL;
            }
        }
        return FTBtKeyErrCode.mapErrorCode(state.getCode());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice ftBluetoothDevice,
                                                     byte[] sendBuffer,
                                                     int SendBufferLen,
                                                     int dwTimeout,
                                                     IFTRecvDataEventCallback recvDataCallback) {
        if (!isInit) {
            return FTBtKeyErrCode.FT_BTkey_NOT_INIT;
        }
        if (ftBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        AbstractBluetoothDevice device = connectDevice == null ? null : ScanedDevMap.get(connectDevice);
        if (device == null) { // 设备没有连接
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // Seconds, as in sendDataAsync's schedule call; zero or less becomes 3 seconds.
        if (dwTimeout <= 0) {
            dwTimeout = 3;
        }
        if (scheduledFuture != null) { // 上个传输事务还未结束
            return FTBtKeyErrCode.FT_BTkey_SEND_DATA_FAILED;
        }

        // Stored before the write, so DataEventListener can find it as soon as data arrives.
        mFTRecvDataEventCallback = recvDataCallback;
        FTBtKeyErrCode result = sendDataAsync(device, sendBuffer, SendBufferLen, dwTimeout, new DataEventListener(this));
        // On failure, any receive timer is cancelled and the device's resources are released, so
        // the next send is not blocked by a stale scheduledFuture.
        if (result != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            }
            device.release(); // 当发送错误时，释放已分配到该设备的资源
        }
        return result;
    }

    private FTBtKeyErrCode sendDataAsync(AbstractBluetoothDevice device, byte[] sendBuffer, int sendBufferLen, int dwTimeout, DataListener recvDataCallback) {
        proguard.zenlevex.bluetooth.GattUuids gattUuids = null;
        int packetSize = CLASSIC_BUFFER_SIZE;
        // BLE writes use 20-byte packets and need the matched GATT UUIDs; classic writes use 1024
        // and pass gattUuids as null.
        if (device.getDeviceInfo() == DeviceInfo.BLUETOOTH_LE) {
            packetSize = BLE_PACKAGE_SIZE;
            if (!findUUID) {
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
            // Built from the static fields that GattUuids.selectServiceProfile fills in, together
            // with the shared descriptor UUID.
            gattUuids = new proguard.zenlevex.bluetooth.GattUuids(GattUuids.serviceUuid,
                    null, GattUuids.serviceUuid,
                    GattUuids.writeUuid,
                    null, GattUuids.notifyUuid,
                    GattUuids.descriptorUuid);
        }
        FtResult ret = device.write(sendBuffer, sendBufferLen, recvDataCallback, packetSize, gattUuids);
        if (ret == FtResult.FT_SUCCESS) {
            // The receive timer starts only after a successful write, and it occupies
            // scheduledFuture until it is cleared.
            scheduledFuture = timerExecutor.schedule(new RecvTimeoutTask(this), dwTimeout, TimeUnit.SECONDS);
        }
        return FTBtKeyErrCode.mapErrorCode(ret.getCode());
    }

    /**
     * Synchronized, so only one bonding attempt runs at a time on this instance.
     */
    synchronized final boolean checkBlePermission(BluetoothDevice device) {
        AtomicBoolean bondResult = new AtomicBoolean(false);
        // 30 000 ms, passed to BondEnabler as its timeout.
        int timeout = 30 * 1000;
        setLanguage(mContext);
        WakeLockHelper wakeLock = new WakeLockHelper(mContext);
        // Held for the whole bonding wait; both return paths release it.
        wakeLock.acquire();
        BondListener bondListener = new BondListener(this, bondResult);
        final BondEnabler bondEnabler = new BondEnabler(mContext.getApplicationContext(),
                timeout, bondListener);
        bondEnabler.register();
        // A classic device has no GATT link for isBonded to find, so its bond state is asked too.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED && !bondEnabler.isBonded(device.getAddress())) { // 未配对
            Logger.log("ft_log", "未配对");
            bondEnabler.bondDevice(device.getAddress());
            try {
                synchronized (mBondLock) {
                    // An outcome reported before this point, even inside bondDevice, is not
                    // waited for.
                    while (!bondListener.finished) {
                        // wait releases mBondLock while blocked, and the loop re-checks finished
                        // after each wake-up.
                        mBondLock.wait();
                    }
                }
            } catch (InterruptedException en) {
                // An interrupt ends the wait early; the code then goes on to check bondResult with
                // whatever value it holds.
                en.printStackTrace();
            }
            // A failed bond releases the wake lock and unregisters the enabler before returning
            // false.
            if (!bondResult.get()) {
                wakeLock.release();
                bondEnabler.unregister();
                return false;
            }
        }
        wakeLock.release();
        bondEnabler.unregister();
        return true;
    }

    @Override
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }

    @Override
    public void ftBTKeyComm_SetLibLanguage(Locale locale) {
        mLocale = locale;
    }

    private void setLanguage(Context context) {
        ArrayList<Locale> localeList = initLocales(); //国际化代码集合
        // The check uses Locale.equals, and an unsupported locale is stored back as English. For
        // example, Locale("zh", "HK") is not in the list, so mLocale becomes ENGLISH and stays so
        // for later calls.
        if (!localeList.contains(mLocale)) mLocale = Locale.ENGLISH;

        // Below Android N (API 24), the single-locale setter is used instead of a LocaleList.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.getResources().getConfiguration().setLocales(new LocaleList(mLocale));
        } else {
            context.getResources().getConfiguration().setLocale(mLocale);
        }
    }

    /**
     * A new list is built on every call; it holds the four Chinese variants and English.
     */
    private ArrayList<Locale> initLocales(){
        ArrayList<Locale> localeList = new ArrayList<>();
        localeList.add(Locale.CHINESE);
        localeList.add(Locale.SIMPLIFIED_CHINESE);
        localeList.add(Locale.CHINA);
        localeList.add(Locale.TRADITIONAL_CHINESE);
        localeList.add(Locale.ENGLISH);
        return localeList;
    }
}
