// Stand-in for the glasses/watch vendor SDK's device object (com.dornerex.sdk.SJUniWatch), not
// served, with a plain link beneath it (DeviceLink): the GATT link that connectBtDevice opens (one
// packet a write to LINK_WRITE, one a notification of LINK_NOTIFY), or one a test sets. It frames node messages and other packets as
// app.constants.CommandBuilder builds them, writes them to the link, takes the device's packets
// apart and hands each to the app that handles it: the ports of app.aiassistant (through WmApps),
// sync.SyncTestFile, or its own requests. Packets by command type: CMD_NODE carries a
// PayloadPackage, CMD_VIDEO_PREVIEW the preview frames, CMD_AI_ASSISTANT the assistant's pictures
// and voice, CMD_PHOTO_LIBRARY the photos asked for.
package com.dornerex.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.base.sdk.AbUniWatch;
import com.base.sdk.entity.WmBindInfo;
import com.base.sdk.entity.WmDevice;
import com.base.sdk.entity.WmDeviceModel;
import com.base.sdk.entity.apps.WmConnectState;
import com.base.sdk.entity.apps.WmConnectStateInfo;
import com.base.sdk.entity.apps.WmMediaCountInfo;
import com.base.sdk.entity.common.WmDiscoverDevice;
import com.base.sdk.entity.common.WmTimeUnit;
import com.base.sdk.exception.WmDisconnectedException;
import com.base.sdk.entity.common.WmDeviceSDInfo;
import com.base.sdk.entity.common.WmDeviceStorageInfo;
import com.base.sdk.entity.common.WmStorageType;
import com.base.sdk.entity.data.WmBatteryInfo;
import com.base.sdk.entity.settings.WmDeviceInfo;
import com.base.sdk.exception.WmTimeOutException;
import com.dornerex.sdk.entity.BasicInfo;
import com.dornerex.sdk.entity.DataFormat;
import com.dornerex.sdk.entity.MsgBean;
import com.dornerex.sdk.entity.NodeData;
import com.dornerex.sdk.entity.PayloadPackage;
import com.dornerex.sdk.entity.RequestType;
import com.dornerex.sdk.entity.ResponseResultType;
import com.dornerex.sdk.exception.SJException;
import com.dornerex.sdk.utils.BtUtils;
import com.dornerex.sdk.utils.log.FilePathManager;
import com.dornerex.sdk.utils.log.WmLog;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.constants.CommandBuilder;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.RxBleConnection;
import com.polidea.rxandroidble3.scan.ScanSettings;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import sync.SyncTestFile;

public abstract class SJUniWatch extends AbUniWatch {

    public static final byte CMD_NODE = 0x0A;
    public static final byte CMD_VIDEO_PREVIEW = 0x1E;
    public static final byte CMD_AI_ASSISTANT = 0x1F;
    public static final byte CMD_PHOTO_LIBRARY = 0x4A;
    public static final byte CMD_FILE = 0x0E;

    private static final String URN_FUNCTIONS = "1002";
    private static final String URN_POWER_OFF = "1033";
    public static final UUID LINK_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID LINK_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");

    public final Application mContext;
    public final RxBleClient mRxBleClient;
    public final BluetoothAdapter mBtAdapter;
    public final WmLog wmLog = new WmLog();
    /** The size of the device's preview frames; null while the device has not told it. */
    public volatile BasicInfo mBasicInfo;

    private final long timeoutMillis;
    private final WmApps wmApps;
    private final WmSettings wmSettings;
    private final WmSync wmSync;
    private final WmTransferFile wmTransferFile;
    private volatile FunctionSupportState functionSupportState = new FunctionSupportState();
    private final SyncTestFile wmSyncTestFile;
    private volatile DeviceLink link;
    private final Map<String, SingleEmitter<NodeData>> requests = new ConcurrentHashMap<>();
    private final Map<String, Disposable> timeouts = new ConcurrentHashMap<>();
    private final BehaviorSubject<WmConnectState> connectState =
            BehaviorSubject.createDefault(WmConnectState.DISCONNECTED);
    private Disposable connection;
    private WmDevice currentDevice;
    private final Subject<NodeData> pushes = PublishSubject.<NodeData>create().toSerialized();

    /** [timeoutMillis]: how long a request waits for the device's answer. */
    public SJUniWatch(Application context, int timeoutMillis, String logPath, RxBleClient rxBleClient) {
        this.mContext = context;
        this.mRxBleClient = rxBleClient;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBtAdapter = manager != null ? manager.getAdapter() : null;
        this.timeoutMillis = timeoutMillis;
        FilePathManager.getInstance().init(context, logPath);
        this.wmApps = new WmApps(this);
        this.wmSettings = new WmSettings(this);
        this.wmSync = new WmSync(this);
        this.wmTransferFile = new WmTransferFile(this);
        this.wmSyncTestFile = new SyncTestFile(this);
    }

    public void setLogEnable(boolean enable) {
        wmLog.setEnabled(enable);
    }

    public WmApps getWmApps() {
        return wmApps;
    }

    @Override
    public WmSettings getWmSettings() {
        return wmSettings;
    }

    public WmSync getWmSync() {
        return wmSync;
    }

    public WmTransferFile getWmTransferFile() {
        return wmTransferFile;
    }

    /** What the device does, as it told after the last bind. */
    public FunctionSupportState getFunctionSupportState() {
        return functionSupportState;
    }

    public SyncTestFile getWmSyncTestFile() {
        return wmSyncTestFile;
    }

    public void setDeviceLink(DeviceLink link) {
        this.link = link;
    }


    // ---- the device: discovery, connection and bind

    /** Devices that advertise, for [timeout]; named [name] when it is not empty. */
    public Observable<WmDiscoverDevice> startDiscovery(int timeout, WmTimeUnit unit, WmDeviceModel model, String name) {
        return mRxBleClient.scanBleDevices(new ScanSettings.Builder().build())
                .doOnSubscribe(d -> {
                    if (mBtAdapter != null) new StartDiscoveryTask(this).run();
                })
                .filter(result -> name == null || name.isEmpty() || name.equals(result.getBleDevice().getName()))
                .map(result -> new WmDiscoverDevice(result.getBleDevice().getBluetoothDevice(), result.getRssi()))
                .takeUntil(Observable.timer(timeout, unit.getUnit()));
    }

    public void stopDiscovery() {
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
    }

    public WmConnectState getConnectState() {
        return connectState.getValue();
    }

    public Observable<WmConnectStateInfo> getObserveConnectState() {
        return connectState.skip(1).map(WmConnectStateInfo::new);
    }

    public void setAppCurrentDevice(WmDevice device) {
        currentDevice = device;
    }

    /**
     * Opens the link to the device at the bind info's address and binds (or, for CONNECT_BACK,
     * logs in) with node "102E": the device answers 0 when it takes the user, else the bind
     * failed and the link is closed.
     */
    public synchronized void connectBtDevice(WmBindInfo bindInfo) {
        disconnect();
        connectState.onNext(WmConnectState.CONNECTING);
        connection = mRxBleClient.getBleDevice(bindInfo.getAddress()).establishConnection(false)
                // The device's packets are listened to before the bind goes out.
                .flatMap(c -> c.setupNotification(LINK_NOTIFY).flatMap(notifications -> notifications
                        .mergeWith(Completable.fromAction(() -> onLinkUp(c, bindInfo)))))
                .subscribe(this::onDeviceData, error -> {
                    wmLog.logW("SJUniWatch", "link lost: " + error);
                    onLinkDown();
                });
    }

    private void onLinkUp(RxBleConnection c, WmBindInfo bindInfo) {
        link = packet -> c.writeCharacteristic(LINK_WRITE, packet)
                .subscribe(written -> { }, e -> wmLog.logE("SJUniWatch", "write failed: " + e));
        connectState.onNext(WmConnectState.CONNECTED);
        request(CommandBuilder.INSTANCE.buildBindPackage(bindInfo), RequestType.REQ_TYPE_WRITE).subscribe(node -> {
            if (node.getData().length > 0 && node.getData()[0] == 0) {
                read(nodes(URN_FUNCTIONS)).subscribe(
                        functions -> {
                            functionSupportState = NodeValueKt.value(functions, FunctionSupportState.class);
                            connectState.onNext(WmConnectState.BIND_SUCCESS);
                        },
                        error -> {
                            wmLog.logW("SJUniWatch", "no feature table: " + error);
                            connectState.onNext(WmConnectState.BIND_SUCCESS);
                        });
            } else {
                connectState.onNext(WmConnectState.BIND_FAIL_RESET);
                disconnect();
            }
        }, error -> {
            if (error instanceof WmTimeOutException) connectState.onNext(WmConnectState.BIND_FAIL_TIME_OUT);
            disconnect();
        });
    }

    private void onLinkDown() {
        link = null;
        if (connectState.getValue() == WmConnectState.DISCONNECTED) return;
        connectState.onNext(WmConnectState.DISCONNECTED);
        for (String key : requests.keySet()) {
            SingleEmitter<NodeData> emitter = requests.remove(key);
            if (emitter != null) emitter.tryOnError(new WmDisconnectedException());
        }
        wmApps.onDisconnected();
    }

    public synchronized void disconnect() {
        if (connection != null) connection.dispose();
        connection = null;
        onLinkDown();
    }

    /** Closes the link for good. */
    public void release() {
        disconnect();
    }

    // ---- what the device is asked for by this SDK itself

    public Single<WmBatteryInfo> getBatteryInfo() {
        return read(CommandBuilder.INSTANCE.build0003()).map(node -> NodeValueKt.value(node, WmBatteryInfo.class));
    }

    public Observable<WmBatteryInfo> getObserveBatteryChange() {
        return observeNode("1003").map(node -> NodeValueKt.value(node, WmBatteryInfo.class));
    }

    /** The free space of one storage of the device. */
    public Single<WmDeviceStorageInfo> getDeviceStorageInfo(WmStorageType type) {
        return read(CommandBuilder.INSTANCE.buildStoragePackage(type))
                .map(node -> NodeValueKt.value(node, WmDeviceStorageInfo.class));
    }

    public Single<Boolean> reboot() {
        return NodeValueKt.execute(this, "1030", new byte[0]);
    }

    /** Clears the device's data and its bind. */
    public Completable reset() {
        return NodeValueKt.execute(this, "1031", new byte[0]).flatMapCompletable(done -> done
                ? Completable.complete() : Completable.error(new SJException("reset refused")));
    }

    /** The device's error code, 0 when it powers off. */
    public Single<Integer> powerOff() {
        return request(nodes(URN_POWER_OFF), RequestType.REQ_TYPE_EXECUTE)
                .map(node -> node.getData().length == 0 ? 0 : (int) node.getData()[0]);
    }

    private static PayloadPackage nodes(String urn) {
        PayloadPackage payload = new PayloadPackage();
        payload.putData(NodeValueKt.urn(urn), new byte[0], DataFormat.FMT_BIN);
        return payload;
    }

    public Single<WmDeviceInfo> getDeviceInfo() {
        return read(CommandBuilder.INSTANCE.build1001())
                .map(node -> NodeCodec.readDeviceInfo(node.getData()));
    }

    public Single<WmMediaCountInfo> getMediaCountInfo() {
        return read(CommandBuilder.INSTANCE.build5712())
                .map(node -> NodeCodec.readMediaCount(node.getData()));
    }

    public Single<WmDeviceSDInfo> getDeviceSDInfo() {
        return read(CommandBuilder.INSTANCE.build5713())
                .map(node -> NodeCodec.readSDInfo(node.getData()));
    }

    /** Sends a read of the package's first node; its FMT_BIN data, or an SJException. */
    public Single<NodeData> read(PayloadPackage payload) {
        return request(payload, RequestType.REQ_TYPE_READ).map(node -> {
            if (node.getDataFmt() == DataFormat.FMT_ERRCODE) {
                throw new SJException("device error " + urnKey(node.getUrn()));
            }
            return node;
        });
    }

    /**
     * Sends the package's request and waits for the answer to its first node; fails with a
     * WmTimeOutException when none comes in time and a WmDisconnectedException when the link drops.
     */
    public Single<NodeData> request(PayloadPackage payload, RequestType type) {
        String key = urnKey(payload.getItems().get(0).getUrn());
        return Single.<NodeData>create(emitter -> {
                    requests.put(key, emitter);
                    emitter.setCancellable(() -> requests.remove(key, emitter));
                    sendNode(payload, type.getType(), 0, false);
                })
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS,
                        Single.error(new WmTimeOutException("time out " + key)));
    }

    /** The nodes the device sends on its own under [urn] (pushes, and its requests). */
    public Observable<NodeData> observeNode(String urn) {
        return pushes.filter(node -> urnKey(node.getUrn()).equals(urn));
    }

    // ---- sending: node messages, and packets framed by the caller

    public void sendReadNodeCmdList(PayloadPackage payload) {
        sendNode(payload, RequestType.REQ_TYPE_READ.getType(), 0, true);
    }

    public void sendWriteNodeCmdList(PayloadPackage payload) {
        sendWriteNodeCmdList(payload, 0, true);
    }

    /** [timeoutMillis] 0 takes the SDK's; [watchTimeout]: tell the app when no answer comes. */
    public void sendWriteNodeCmdList(PayloadPackage payload, int timeoutMillis, boolean watchTimeout) {
        sendNode(payload, RequestType.REQ_TYPE_WRITE.getType(), timeoutMillis, watchTimeout);
    }

    public void sendExecuteNodeCmdList(PayloadPackage payload) {
        sendExecuteNodeCmdList(payload, true);
    }

    public void sendExecuteNodeCmdList(PayloadPackage payload, boolean watchTimeout) {
        sendNode(payload, RequestType.REQ_TYPE_EXECUTE.getType(), 0, watchTimeout);
    }

    /** Answers a node the device sent. */
    public void sendRespondNodeCmd(PayloadPackage payload, boolean watchTimeout) {
        sendNode(payload, ResponseResultType.RESPONSE_EACH.getType(), 0, watchTimeout);
    }

    public void sendSyncSafeMsg(byte[] packet) {
        write(packet);
    }

    public void sendNoTimeOutMsg(byte[] packet) {
        write(packet);
    }

    /** A keep-alive of the link, written as it is. */
    public void sendNoTimeOutEmptyMsg(byte[] packet) {
        write(packet);
    }

    private void sendNode(PayloadPackage payload, int actionType, int timeout, boolean watchTimeout) {
        payload.setActionType((byte) actionType);
        byte[] body = payload.toBytes();
        byte[] packet = CommandBuilder.INSTANCE.buildPacket(CMD_NODE, (short) actionType, (byte) 0,
                (short) 0, 0, BtUtils.getCrc(0xffff, body, body.length), body, true);
        if (watchTimeout) {
            MsgBean msg = MsgBean.parse(packet);
            for (NodeData node : payload.getItems()) {
                String key = urnKey(node.getUrn());
                Disposable old = timeouts.put(key, Completable.timer(timeout > 0 ? timeout : timeoutMillis,
                        TimeUnit.MILLISECONDS).subscribe(() -> {
                    timeouts.remove(key);
                    wmApps.onTimeout(msg, node);
                }));
                if (old != null) old.dispose();
            }
        }
        write(packet);
    }

    private void write(byte[] packet) {
        DeviceLink current = link;
        if (current == null) {
            wmLog.logE("SJUniWatch", "no device link, packet dropped");
            return;
        }
        current.write(packet);
    }

    // ---- receiving

    /** One packet from the device. */
    public void onDeviceData(byte[] packet) {
        MsgBean msg = MsgBean.parse(packet);
        try {
            switch (msg.getCmdType()) {
                case CMD_NODE:
                    PayloadPackage payload = PayloadPackage.fromBytes(msg.getPayload());
                    for (NodeData node : payload.getItems()) onNode(msg, payload, node);
                    break;
                case CMD_VIDEO_PREVIEW:
                    wmApps.getAppVideoPreview().handleFrameMessage(msg);
                    break;
                case CMD_AI_ASSISTANT:
                    wmApps.getAppAiAssistant().gatherMediaData(msg, msg.getCmdId());
                    break;
                case CMD_FILE:
                    wmTransferFile.onPacket(msg);
                    break;
                case CMD_PHOTO_LIBRARY:
                    wmApps.getAppPhotoLibrary().gatherMediaData(msg, msg.getCmdId());
                    break;
                default:
                    wmLog.logW("SJUniWatch", "unknown command type " + msg.getCmdType());
            }
        } catch (Exception e) {
            wmLog.logE("SJUniWatch", "packet not handled: " + e);
        }
    }

    private void onNode(MsgBean msg, PayloadPackage payload, NodeData node) {
        String key = urnKey(node.getUrn());
        Disposable timeout = timeouts.remove(key);
        if (timeout != null) timeout.dispose();
        if (payload.getActionType() == ResponseResultType.RESPONSE_EACH.getType()) {
            SingleEmitter<NodeData> emitter = requests.remove(key);
            if (emitter != null) {
                emitter.onSuccess(node);
                return;
            }
        }
        pushes.onNext(node);
        wmApps.onNode(payload, node);
        if (node.getUrn()[0] == '9') {
            wmSyncTestFile.handleReply(node);
            wmSyncTestFile.handleFileList(node);
        }
    }

    static String urnKey(byte[] urn) {
        return new String(urn, StandardCharsets.ISO_8859_1);
    }
}
