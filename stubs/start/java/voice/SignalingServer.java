// Stand-in for the voice service's signaling TCP server (and the media server behind it), on loopback. It speaks the
// client's framing ([tag][int32 length][PayloadCodec body], a heartbeat being the bare tag): INIT carries a token the
// login issued (a second connection of one account sends the first a multi-login notice), each heartbeat is echoed,
// and signaling requests are answered from what they carry: a join gets an SDP answer built from the offer, a trickled
// candidate and the channel's members, while the members already there hear of it and get a fresh offer; mutes,
// reports and speaking status reach the members they name; an SDP update is answered; a member that goes away is
// announced. Member state (microphone, speaker, receivers, metrics, answers) is kept for reading.
package voice;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import protocommon.Common;
import prototcp.Signalingservice;
import prototcp.Signalingservice.ESignaling.Proto;
import util.PayloadCodec;
import util.SdpCompressor;

public class SignalingServer {
    /** One connected client and what it told the server. */
    public static final class Member {
        public final String accountId;
        final String platform;
        final Socket socket;
        final DataOutputStream out;
        volatile String channelId;
        public volatile boolean microphoneOpen;
        public volatile boolean speakerMute;
        public volatile boolean receiveAll = true;
        public final List<String> receivers = new CopyOnWriteArrayList<>();
        public volatile Signalingservice.ReportMetricsReq metrics;
        public volatile String serverOfferAnswer;
        public volatile int candidates;

        Member(VoiceServers.Account account, Socket socket) throws IOException {
            this.accountId = account.accountId;
            this.platform = account.platform;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    private static final int SIGNALING = Common.EProtocol.Proto.SIGNALING.getNumber();

    /** Members a channel takes before joins are answered "full". */
    public volatile int capacity = 8;
    private final VoiceServers servers;
    private final ServerSocket serverSocket;
    private final Map<String, Member> members = new ConcurrentHashMap<>();

    SignalingServer(VoiceServers servers) throws IOException {
        this.servers = servers;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket), "SignalingServerConnection");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "SignalingServerAccept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    /** The connected member of an account, or null. */
    public Member member(String accountId) {
        return members.get(accountId);
    }

    /** Drops every client connection, as a server restart does. */
    public void dropConnections() {
        for (Member member : members.values()) close(member);
    }

    private void serve(Socket socket) {
        Member member = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            for (int tag; (tag = in.read()) != -1; ) {
                if (tag == Common.EProtocol.Proto.HEARTBEAT.getNumber()) {
                    if (member == null) break;
                    synchronized (member.out) {
                        member.out.writeByte(tag);
                        member.out.flush();
                    }
                    continue;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                byte[] data = PayloadCodec.decode(body);
                if (tag == Common.EProtocol.Proto.INIT.getNumber()) {
                    member = login(new String(data, StandardCharsets.UTF_8), socket);
                    if (member == null) break;
                } else if (tag == SIGNALING && member != null) {
                    Common.ProtoReq req = Common.ProtoReq.parseFrom(data);
                    handle(member, req.getCmd(), req.getData());
                }
            }
        } catch (Exception ended) {
            // the client went away
        }
        if (member != null) leave(member);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private Member login(String token, Socket socket) throws IOException {
        VoiceServers.Account account = servers.tokens.get(token);
        if (account == null) return null;
        Member member = new Member(account, socket);
        Member previous = members.put(account.accountId, member);
        if (previous != null) {
            send(previous, Common.EProtocol.Proto.ACCOUNT.getNumber(), 1, 0, ByteString.EMPTY);
            close(previous);
        }
        return member;
    }

    private void handle(Member member, int cmd, ByteString data) throws InvalidProtocolBufferException {
        Proto proto = Proto.forNumber(cmd);
        if (proto == null) return;
        switch (proto) {
            case Proto_JOIN_Channel:
                join(member, Signalingservice.JoinChannelReq.parseFrom(data));
                break;
            case Proto_TRICKLE:
                member.candidates++;
                break;
            case Proto_MUTE:
            case Proto_UNMUTE: {
                int notice = proto == Proto.Proto_MUTE ? Proto.Proto_OTHER_MUTE_VALUE : Proto.Proto_OTHER_UNMUTE_VALUE;
                ByteString content = Signalingservice.OtherMuteNfy.newBuilder().setAccountId(member.accountId).build().toByteString();
                for (String id : Signalingservice.ChannelMuteReq.parseFrom(data).getAccountIdsList()) notify(member, id, notice, content);
                break;
            }
            case Proto_REPORT: {
                ByteString content = Signalingservice.ReportedNty.newBuilder().setReporter(member.accountId).build().toByteString();
                for (String id : Signalingservice.ChannelReportReq.parseFrom(data).getAccountIdsList()) {
                    notify(member, id, Proto.Proto_REPORTED_VALUE, content);
                }
                break;
            }
            case Proto_SYNC_SPEAKING_STATUS: {
                Signalingservice.SyncSpeakingStatusReq req = Signalingservice.SyncSpeakingStatusReq.parseFrom(data);
                ByteString content = Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                        .setAccountId(member.accountId).setIsSpeaking(req.getIsSpeaking()).build().toByteString();
                for (String id : req.getChannelMatesList()) notify(member, id, Proto.Proto_OTHER_SYNC_SPEAKING_STATUS_VALUE, content);
                break;
            }
            case Proto_SET_RECEIVER: {
                Signalingservice.SetReceiverReq req = Signalingservice.SetReceiverReq.parseFrom(data);
                member.receiveAll = req.getIsAll();
                member.receivers.clear();
                member.receivers.addAll(req.getAccountIdsList());
                break;
            }
            case Proto_CHANGE_MICROPHONE_STATUS:
                member.microphoneOpen = Signalingservice.ChangeMicrophoneStatusReq.parseFrom(data).getIsOpen();
                break;
            case Proto_CHANGE_SPEAKER_MUTE_STATUS:
                member.speakerMute = Signalingservice.ChangeSpeakerMuteStatusReq.parseFrom(data).getIsMute();
                break;
            case Proto_REPORT_METRICS:
                member.metrics = Signalingservice.ReportMetricsReq.parseFrom(data);
                break;
            case Proto_UPDATE_SDP: {
                Common.RTCSessionDescription offer = Signalingservice.UpdateSDPReq.parseFrom(data).getOffer();
                send(member, SIGNALING, cmd, 0, Signalingservice.UpdateSDPResp.newBuilder().setAnswer(answer(offer)).build().toByteString());
                break;
            }
            case Proto_SERVER_UPDATE_SDP:
                member.serverOfferAnswer = SdpCompressor.extractSdp(Signalingservice.UpdateSDPReq.parseFrom(data).getOffer());
                break;
            default:
                break;
        }
    }

    /** Joins and leaves one at a time: a joiner reads the channel and is added in one step, so joins at once see each other. */
    private synchronized void join(Member member, Signalingservice.JoinChannelReq req) {
        String channelId = req.getChannelId();
        List<Member> channel = channel(channelId);
        Signalingservice.JoinChannelResp.Builder resp = Signalingservice.JoinChannelResp.newBuilder().setChannelId(channelId);
        if (channelId.isEmpty() || !req.hasOffer()) {
            send(member, SIGNALING, Proto.Proto_JOIN_Channel_VALUE, 1, resp.build().toByteString());
            return;
        }
        if (channel.size() >= capacity) {
            send(member, SIGNALING, Proto.Proto_JOIN_Channel_VALUE, 2, resp.build().toByteString());
            return;
        }
        member.channelId = channelId;
        member.microphoneOpen = !req.getMicrophoneIsClose();
        channel.add(member);
        Signalingservice.ChannelInfo.Builder info = Signalingservice.ChannelInfo.newBuilder();
        for (Member m : channel) {
            info.addAccountIds(m.accountId).addAccountInfos(Common.VoiceAccountInfo.newBuilder().setAccountId(m.accountId).setPlatform(m.platform));
        }
        Common.RTCSessionDescription answer = answer(req.getOffer());
        send(member, SIGNALING, Proto.Proto_JOIN_Channel_VALUE, 0, resp.setAnswer(answer).setChannelInfo(info).build().toByteString());
        send(member, SIGNALING, Proto.Proto_TRICKLE_VALUE, 0, Signalingservice.TrickleReq.newBuilder()
                .setIceCandidateInit(Common.ICECandidateInit.newBuilder().setSdpMid(mid(SdpCompressor.extractSdp(answer))).setSdpMLineIndex(0)
                        .setCandidate("candidate:1 1 udp 2122260223 127.0.0.1 " + port() + " typ host")).build().toByteString());
        ByteString joined = Signalingservice.OtherJoinChannelNty.newBuilder().setAccountId(member.accountId).setPlatform(member.platform).build().toByteString();
        for (Member other : channel) {
            if (other == member) continue;
            send(other, SIGNALING, Proto.Proto_OTHER_JOIN_Channel_VALUE, 0, joined);
            String offer = "v=0\r\no=- " + channel.size() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                    + "a=setup:actpass\r\na=mid:0\r\na=sendrecv\r\na=msid:" + member.accountId + " audio\r\na=rtpmap:111 opus/48000/2\r\n";
            send(other, SIGNALING, Proto.Proto_SERVER_UPDATE_SDP_VALUE, 0, Signalingservice.UpdateSDPReq.newBuilder()
                    .setOffer(SdpCompressor.compress(Common.EVoiceService.SDP.SDP_OFFER, offer, false)).build().toByteString());
        }
    }

    /** An answer to an offer: its mid and Opus payload type, the server's ICE credentials, compressed as the offer was. */
    private Common.RTCSessionDescription answer(Common.RTCSessionDescription offer) {
        String sdp = SdpCompressor.extractSdp(offer);
        Matcher opus = Pattern.compile("a=rtpmap:(\\d+) opus/").matcher(sdp == null ? "" : sdp);
        String payloadType = opus.find() ? opus.group(1) : "111";
        String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF " + payloadType + "\r\n"
                + "a=ice-ufrag:srv" + Integer.toHexString(port()) + "\r\na=ice-pwd:" + Integer.toHexString(sdp == null ? 0 : sdp.hashCode())
                + "\r\na=setup:active\r\na=mid:" + mid(sdp) + "\r\na=sendrecv\r\na=rtpmap:" + payloadType + " opus/48000/2\r\n";
        return SdpCompressor.compress(Common.EVoiceService.SDP.SDP_ANSWER, answer, offer.getSdpIsCompressed());
    }

    private static String mid(String sdp) {
        Matcher mid = Pattern.compile("a=mid:(\\S+)").matcher(sdp == null ? "" : sdp);
        return mid.find() ? mid.group(1) : "0";
    }

    private List<Member> channel(String channelId) {
        List<Member> channel = new CopyOnWriteArrayList<>();
        for (Member m : members.values()) if (channelId.equals(m.channelId)) channel.add(m);
        return channel;
    }

    /** Sends a notice to a member of the sender's channel. */
    private void notify(Member from, String accountId, int cmd, ByteString content) {
        Member to = members.get(accountId);
        if (to != null && from.channelId != null && from.channelId.equals(to.channelId)) send(to, SIGNALING, cmd, 0, content);
    }

    private void send(Member to, int tag, int cmd, int ret, ByteString content) {
        try {
            byte[] body = PayloadCodec.encode(Common.MessageNotify.newBuilder()
                    .setProtocol(tag).setRet(ret).setCmd(cmd).setContent(content).build().toByteArray());
            synchronized (to.out) {
                to.out.writeByte(tag);
                to.out.writeInt(body.length);
                to.out.write(body);
                to.out.flush();
            }
        } catch (Exception e) {
            close(to);
        }
    }

    private synchronized void leave(Member member) {
        if (!members.remove(member.accountId, member) || member.channelId == null) return;
        ByteString left = Signalingservice.OtherLeaveChannelNty.newBuilder().setAccountId(member.accountId).build().toByteString();
        for (Member other : channel(member.channelId)) send(other, SIGNALING, Proto.Proto_OTHER_LEAVE_Channel_VALUE, 0, left);
    }

    private void close(Member member) {
        try {
            member.socket.close();
        } catch (IOException ignored) {
        }
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }
}
