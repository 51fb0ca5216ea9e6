/* Stand-in for the WebRTC library (org.webrtc), whose native engine, camera and EGL do not load on the JVM.
 * No media flows: it builds SDP from the added tracks, checks the offer/answer order, and once both descriptions
 * are set tells its observer what a real connection would (a local candidate, connected, a remote track per m= line). */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }

    /**
     * This stub declares only four callbacks. WebRTC's Observer also has onSignalingChange,
     * onIceGatheringChange, onAddStream, onDataChannel and others, none of which are called here.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onConnectionChange(PeerConnectionState state);

        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            Builder(String url) { this.url = url; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(url, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public int iceCandidatePoolSize;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    /**
     * This stub calls back at once on the caller's thread and ignores the constraints, whereas
     * WebRTC creates the description asynchronously and applies them.
     */
    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describeTracks()));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) sdp.onCreateFailure("No remote offer to answer");
        else sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describeTracks()));
    }

    /** One m= line per kind of the added tracks. */
    private String describeTracks() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
        if (tracks.stream().anyMatch(t -> t instanceof AudioTrack)) sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        if (tracks.stream().anyMatch(t -> t instanceof VideoTrack)) sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) { set(sdp, description, true); }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) { set(sdp, description, false); }

    private void set(SdpObserver sdp, SessionDescription description, boolean isLocal) {
        SessionDescription other = isLocal ? remote : local;
        if (description.description == null || !description.description.startsWith("v=0")) {
            sdp.onSetFailure("Not an SDP description");
            return;
        }
        if (description.type == SessionDescription.Type.ANSWER && (other == null || other.type != SessionDescription.Type.OFFER)) {
            sdp.onSetFailure("An answer with no offer out");
            return;
        }
        if (isLocal) local = description;
        else {
            remote = description;
            for (String line : description.description.split("\r?\n")) {
                if (line.startsWith("m=video")) receivers.add(new RtpReceiver(new VideoTrack(true)));
                else if (line.startsWith("m=audio")) receivers.add(new RtpReceiver(new AudioTrack()));
            }
        }
        sdp.onSetSuccess();
        // WebRTC fires onTrack while the remote description is applied and gathers candidates
        // after the local one. This stub reports the candidate, the connection and the tracks
        // together, once, after both are set.
        if (local == null || remote == null || connected) return;
        connected = true;
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (RtpReceiver receiver : receivers) observer.onTrack(new RtpTransceiver(receiver));
    }

    /** Taken only once a remote description is set, as a real connection does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public List<RtpReceiver> getReceivers() { return new ArrayList<>(receivers); }

    public void close() { connected = false; }

    /**
     * Does nothing here; in WebRTC it frees the native connection.
     */
    public void dispose() { }
}
