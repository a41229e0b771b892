// Stand-in for the glasses/watch vendor SDK's device object (com.dornerex.sdk.SJUniWatch), not
// served, with a plain link beneath it (DeviceLink). It frames node messages and other packets as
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
import com.base.sdk.entity.apps.WmMediaCountInfo;
import com.base.sdk.entity.common.WmDeviceSDInfo;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.constants.CommandBuilder;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import sync.SyncTestFile;

public abstract class SJUniWatch extends AbUniWatch {

    public static final byte CMD_NODE = 0x0A;
    public static final byte CMD_VIDEO_PREVIEW = 0x1E;
    public static final byte CMD_AI_ASSISTANT = 0x1F;
    public static final byte CMD_PHOTO_LIBRARY = 0x4A;

    public final Application mContext;
    public final BluetoothAdapter mBtAdapter;
    public final WmLog wmLog = new WmLog();
    /** The size of the device's preview frames; null while the device has not told it. */
    public volatile BasicInfo mBasicInfo;

    private final long timeoutMillis;
    private final WmApps wmApps;
    private final SyncTestFile wmSyncTestFile;
    private volatile DeviceLink link;
    private final Map<String, SingleEmitter<NodeData>> requests = new ConcurrentHashMap<>();
    private final Map<String, Disposable> timeouts = new ConcurrentHashMap<>();

    /** [timeoutMillis]: how long a request waits for the device's answer. */
    public SJUniWatch(Application context, int timeoutMillis, String logPath) {
        this.mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBtAdapter = manager != null ? manager.getAdapter() : null;
        this.timeoutMillis = timeoutMillis;
        FilePathManager.getInstance().init(context, logPath);
        this.wmApps = new WmApps(this);
        this.wmSyncTestFile = new SyncTestFile(this);
    }

    public void setLogEnable(boolean enable) {
        wmLog.setEnabled(enable);
    }

    public WmApps getWmApps() {
        return wmApps;
    }

    public SyncTestFile getWmSyncTestFile() {
        return wmSyncTestFile;
    }

    public void setDeviceLink(DeviceLink link) {
        this.link = link;
    }

    // ---- what the device is asked for by this SDK itself

    public Single<WmDeviceInfo> getDeviceInfo() {
        return request(CommandBuilder.INSTANCE.build1001(), RequestType.REQ_TYPE_READ)
                .map(node -> NodeCodec.readDeviceInfo(node.getData()));
    }

    public Single<WmMediaCountInfo> getMediaCountInfo() {
        return request(CommandBuilder.INSTANCE.build5712(), RequestType.REQ_TYPE_READ)
                .map(node -> NodeCodec.readMediaCount(node.getData()));
    }

    public Single<WmDeviceSDInfo> getDeviceSDInfo() {
        return request(CommandBuilder.INSTANCE.build5713(), RequestType.REQ_TYPE_READ)
                .map(node -> NodeCodec.readSDInfo(node.getData()));
    }

    /**
     * Sends the package's request and waits for the answer to its first node: its data in
     * FMT_BIN, or in FMT_ERRCODE an error code, 0 for success and else an SJException.
     */
    public Single<NodeData> request(PayloadPackage payload, RequestType type) {
        String key = urnKey(payload.getItems().get(0).getUrn());
        return Single.<NodeData>create(emitter -> {
                    requests.put(key, emitter);
                    emitter.setCancellable(() -> requests.remove(key, emitter));
                    sendNode(payload, type.getType(), 0, false);
                })
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS,
                        Single.error(new WmTimeOutException("time out " + key)))
                .map(node -> {
                    if (node.getDataFmt() == DataFormat.FMT_ERRCODE
                            && (node.getData().length == 0 || node.getData()[0] != 0)) {
                        throw new SJException("device error " + key);
                    }
                    return node;
                });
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
