/*
 * Runs a one-to-one WebRTC voice or video call screen whose signaling goes through repeated HTTP
 * polls of a call API rather than a socket. onCreate reads the call details from the intent and
 * builds the views. Media permissions gate initCall, which sets up the renderers, factory and
 * local tracks; fetchIceAndConnect then creates the peer connection and starts the poll loop. The
 * poll loop routes status changes and offer, answer, ICE and hangup signals into the SDP methods,
 * and remote candidates wait in a queue until a remote description is set. Once ICE connects,
 * presence is confirmed with the server before the timer and billing meter start, and the hangup,
 * server-status and onDestroy end paths run cleanup. The UI thread, a two-thread io pool and
 * WebRTC callback threads share call flags such as ending and callConnected.
 */
package in.ixletia.saathi;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** In-app WebRTC call screen with signaling over the call API. */
public final class NativeCallActivity extends Activity {
    /**
     * Created along with the activity on the main thread, so every runnable posted here runs on
     * the UI thread, including the poll and meter loops re-armed from io threads.
     */
    private final Handler handler = new Handler();
    /**
     * Two workers carry the blocking call-API requests: ICE warmup and ICE setup, the poll loop,
     * signal sends, presence checks, meter polls and the end sequence. A slow request can delay
     * the others queued behind it. onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * iceWarmup is written on the UI thread in onCreate and read from an io thread in
     * fetchIceAndConnect, hence volatile. It stays null when the intent already carries ICE
     * servers.
     */
    private ApiClient api; private NativeCallApi calls; private volatile Future<JSONObject> iceWarmup;
    /**
     * The string defaults are overwritten in onCreate and restored there when an extra is missing.
     * signalCursor holds the largest signal id seen and is sent with each poll. offerSent keeps
     * the caller to a single offer, and remoteSet decides whether remote ICE candidates are
     * queued. presenceInFlight allows one presence check at a time. meteredTokens and
     * meteredEarning keep the running totals shown on the meter and added to the settlement
     * summary.
     */
    private long callId,signalCursor,connectedAtMillis; private String callType="AUDIO",peerName="Saathi member",peerAvatar="M01",myAvatar="M01",peerGender="female",myGender="male"; private boolean caller=true,ending,offerSent,remoteSet,presenceInFlight,callConnected,speaker,cameraOn=true,frontCamera=true,meterErrorShown; private int tokensPerMinute=10; private double tokenValue=0.1; private long meteredTokens; private double meteredEarning;
    /**
     * Remote candidates that arrive before the remote description is applied wait here. Every
     * access is synchronized on the list itself, because the poll thread adds to it and a WebRTC
     * callback thread drains it.
     */
    private final List<IceCandidate> queuedIce=new ArrayList<>();
    /**
     * Native WebRTC objects created in initCall and prepareMedia and released by cleanup. egl is
     * shared by both renderers, the encoder and decoder factories and the camera texture helper.
     */
    private PeerConnectionFactory factory; private PeerConnection peer; private EglBase egl; private VideoCapturer capturer; private SurfaceTextureHelper textureHelper;
    private AudioSource audioSource; private VideoSource videoSource; private AudioTrack localAudio; private VideoTrack localVideo,remoteVideoTrack;
    private SurfaceViewRenderer localView,remoteView; private TextView stateView,timerView,meterView; private ImageView avatarView; private LinearLayout identityView; private SoundWaveView soundWaveView; private Button speakerButton,muteButton,cameraButton,flipButton;
    /**
     * Repaints the elapsed time once a second from connectedAtMillis and stops re-arming once the
     * call is no longer connected or is ending. For example, 125 elapsed seconds shows as 02:05.
     * Minutes keep counting past 59, so 3725 seconds shows as 62:05.
     */
    private final Runnable callClock=new Runnable(){public void run(){if(!callConnected||ending)return;long s=Math.max(0,(System.currentTimeMillis()-connectedAtMillis)/1000);timerView.setText(String.format(Locale.ROOT,"%02d:%02d",s/60,s%60));handler.postDelayed(this,1000);}};
    /**
     * Fetches the meter on an io thread and schedules the next fetch just after the server's next
     * charge. A next_charge_in_seconds of 12 gives 12 400 ms, a missing or non-positive value
     * waits 15 s, and a failed request retries after 3 s. An HTTP 402 shows the toast and calls
     * endCall once, guarded by meterErrorShown. The re-post goes through the main-thread handler,
     * so each run starts on the UI thread again.
     */
    private final Runnable meterPoll=new Runnable(){public void run(){if(!callConnected||ending)return;io.execute(()->{long next=3000; try{JSONObject meter=calls.meter(callId);runOnUiThread(()->updateMeter(meter));int nextChargeIn=meter.optInt("next_charge_in_seconds",-1);next=nextChargeIn>0?Math.max(1000,1000L*nextChargeIn+400):15000;}catch(ApiClient.ApiException e){if(e.httpCode==402 && !meterErrorShown){meterErrorShown=true;runOnUiThread(()->{toast("Call ended because there were not enough tokens for the next billed minute.");endCall();});}}catch(Exception ignored){}if(callConnected&&!ending)handler.postDelayed(this,next);});}};

    /**
     * video is decided from the raw extra before callType is assigned, so a missing call_type
     * gives the light audio styling. Drawing behind the system bars is enabled here, and the
     * insets listener in buildUi moves the bars' content clear of them.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);boolean video="VIDEO".equalsIgnoreCase(getIntent().getStringExtra("call_type"));
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(video?Color.rgb(31,30,43):Color.rgb(252,247,251));
        getWindow().setNavigationBarColor(video?Color.rgb(31,30,43):Color.WHITE);
        // The light status and navigation bar flags give dark system icons over the light audio
        // background; video leaves them unset over its dark scheme.
        if(!video)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // getStringExtra returns null for an absent extra, which would wipe the field
        // initializers, so each value is put back to its default. A blank call_type falls back to
        // AUDIO. A missing call_id leaves callId at 0, and a missing is_caller makes this side the
        // callee.
        callId=getIntent().getLongExtra("call_id",0);callType=getIntent().getStringExtra("call_type");peerName=getIntent().getStringExtra("peer_name");peerAvatar=getIntent().getStringExtra("peer_avatar");myAvatar=getIntent().getStringExtra("my_avatar");peerGender=getIntent().getStringExtra("peer_gender");myGender=getIntent().getStringExtra("my_gender");caller=getIntent().getBooleanExtra("is_caller",false);if(callType==null||callType.trim().isEmpty())callType="AUDIO";if(peerName==null)peerName="Saathi member";if(peerAvatar==null)peerAvatar="M01";if(myAvatar==null)myAvatar="M01";if(peerGender==null)peerGender="female";if(myGender==null)myGender="male";
        // If the API client or token store cannot be created, the activity finishes before any
        // views exist, so buildUi and the permission request never run.
        try{api=new ApiClient(BuildConfig.API_BASE_URL,new SecureTokenStore(this));calls=new NativeCallApi(api);
        // When the intent carries no ICE servers, fetch them in parallel with building the call screen.
        String liveIce=getIntent().getStringExtra("ice_servers_json");if(liveIce==null||liveIce.isEmpty())iceWarmup=io.submit(()->calls.iceServers());
        }
        catch(Exception e){toast("Secure call setup failed.");finish();return;}buildUi();requestMediaPermissions();}

    /**
     * Adds children to root in a fixed order: remote video, identity, top bar, the self view on
     * video calls, then controls. The insets listener relies on this order to find the self view
     * by index.
     */
    private void buildUi(){boolean video="VIDEO".equalsIgnoreCase(callType);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(video?Color.rgb(31,30,43):Color.rgb(252,247,251)); setContentView(root);
        // The remote renderer fills the screen under everything else. It stays GONE for audio
        // calls, though initCall still initializes it.
        remoteView=new SurfaceViewRenderer(this); remoteView.setZOrderMediaOverlay(false); remoteView.setVisibility(video?View.VISIBLE:View.GONE); remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); remoteView.setEnableHardwareScaler(true); root.addView(remoteView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Identity view (avatar, name, status); hidden once the first remote video frame is rendered.
        identityView=new LinearLayout(this); identityView.setGravity(Gravity.CENTER); identityView.setOrientation(LinearLayout.VERTICAL);
        FrameLayout ring=new FrameLayout(this); GradientDrawable ringBg=new GradientDrawable(); ringBg.setShape(GradientDrawable.OVAL); ringBg.setColor(Color.WHITE); ringBg.setStroke(dp(4),Color.rgb(234,174,202)); ring.setBackground(ringBg); ring.setPadding(dp(5),dp(5),dp(5),dp(5));
        // Loads avatars/<peerAvatar>.webp from the app assets. If the asset is missing or cannot
        // be decoded, the exception is swallowed and only the oval background shows.
        avatarView=new ImageView(this); try(InputStream in=getAssets().open("avatars/"+peerAvatar+".webp")){avatarView.setImageBitmap(BitmapFactory.decodeStream(in));}catch(Exception ignored){}
        // setClipToOutline with the oval background clips the cropped image to a circle.
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP); GradientDrawable avatarBg=new GradientDrawable(); avatarBg.setShape(GradientDrawable.OVAL); avatarBg.setColor(Color.rgb(244,232,241)); avatarView.setBackground(avatarBg); avatarView.setClipToOutline(true); ring.addView(avatarView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        identityView.addView(ring,new LinearLayout.LayoutParams(dp(158),dp(158)));
        TextView name=new TextView(this); name.setText(peerName); name.setTextColor(video?Color.WHITE:Color.rgb(42,49,83)); name.setTextSize(25); name.setGravity(Gravity.CENTER); name.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD)); name.setMaxLines(2); LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); np.topMargin=dp(20); identityView.addView(name,np);
        // stateView is the single status line that state() rewrites throughout the call. Its first
        // text depends on whether this side placed the call.
        stateView=new TextView(this); stateView.setText(caller?"Calling "+peerName+"…":"Connecting securely…"); stateView.setTextColor(video?Color.rgb(245,231,241):Color.rgb(117,119,143)); stateView.setTextSize(15); stateView.setGravity(Gravity.CENTER); stateView.setTypeface(Typeface.create("sans-serif-rounded",Typeface.NORMAL)); stateView.setPadding(dp(18),dp(6),dp(18),dp(6)); identityView.addView(stateView,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The waveform exists only on audio calls, so soundWaveView stays null on video calls and
        // every use of it checks for null. INVISIBLE keeps its 54 dp slot reserved until
        // announcePresence shows it.
        if(!video){soundWaveView=new SoundWaveView(this);soundWaveView.setVisibility(View.INVISIBLE);LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(dp(190),dp(54));wp.topMargin=dp(8);identityView.addView(soundWaveView,wp);}FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER);ip.leftMargin=dp(20);ip.rightMargin=dp(20);root.addView(identityView,ip);

        // Top bar: call type pill, timer and, for billed calls, the token meter.
        FrameLayout topBar=new FrameLayout(this); topBar.setClipChildren(false); topBar.setClipToPadding(false);
        TextView modePill=new TextView(this); modePill.setText(video?"VIDEO CALL\nLIVE CAMERA":"AUDIO CALL\nVOICE ONLY"); modePill.setTextColor(Color.rgb(89,64,102)); modePill.setTextSize(9); modePill.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD)); modePill.setGravity(Gravity.CENTER); modePill.setPadding(dp(5),dp(3),dp(5),dp(3)); modePill.setBackground(callPill(Color.rgb(255,240,247))); topBar.addView(modePill,new FrameLayout.LayoutParams(dp(82),dp(46),Gravity.TOP|Gravity.START));
        timerView=new TextView(this);
        timerView.setText("00:00");
        timerView.setTextColor(video?Color.WHITE:Color.rgb(58,51,78));
        timerView.setTextSize(17);
        timerView.setGravity(Gravity.CENTER);
        timerView.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD));
        timerView.setBackground(callPill(video?Color.argb(214,44,41,56):Color.WHITE));
        timerView.setElevation(dp(2));
        // Hidden until announcePresence confirms the call, when callClock starts updating it.
        timerView.setVisibility(View.INVISIBLE);
        topBar.addView(timerView,new FrameLayout.LayoutParams(dp(72),dp(42),Gravity.TOP|Gravity.CENTER_HORIZONTAL));
        meterView=new TextView(this);
        meterView.setTextColor(Color.WHITE);
        meterView.setTextSize(8);
        meterView.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD));
        meterView.setGravity(Gravity.CENTER);
        meterView.setPadding(dp(4),dp(3),dp(4),dp(3));
        meterView.setMinWidth(dp(96));
        meterView.setMaxWidth(dp(104));
        // The meter shows in only two pairings. A male caller calling a female peer sees tokens
        // spent, and a female callee answering a male peer sees earnings. updateMeter tests the
        // same two cases to pick its text.
        meterView.setVisibility((caller&&"male".equalsIgnoreCase(myGender)&&"female".equalsIgnoreCase(peerGender))||(!caller&&"female".equalsIgnoreCase(myGender)&&"male".equalsIgnoreCase(peerGender))?View.VISIBLE:View.INVISIBLE);
        topBar.addView(meterView,new FrameLayout.LayoutParams(dp(104),dp(50),Gravity.TOP|Gravity.END));
        // The top margin set here is replaced by the insets listener with the status-bar inset
        // plus 8 dp.
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(MATCH_PARENT,dp(58),Gravity.TOP); tp.setMargins(dp(8),dp(8),dp(8),0); root.addView(topBar,tp);

        // Picture-in-picture self view for video calls.
        localView=new SurfaceViewRenderer(this); localView.setZOrderMediaOverlay(true); localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); localView.setEnableHardwareScaler(true); localView.setMirror(true); localView.setVisibility(video?View.VISIBLE:View.GONE);
        // The 116 dp bottom margin lifts the 108 by 142 dp self view clear of the 74 dp control
        // row and its 14 dp margin.
        if(video){FrameLayout pip=new FrameLayout(this); GradientDrawable pipBg=new GradientDrawable(); pipBg.setColor(Color.WHITE); pipBg.setCornerRadius(dp(14)); pip.setBackground(pipBg); pip.setPadding(dp(2),dp(2),dp(2),dp(2)); pip.addView(localView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(108),dp(142),Gravity.BOTTOM|Gravity.END); lp.setMargins(0,0,dp(14),dp(116)); root.addView(pip,lp);}
        // Bottom control row; the insets listener below keeps it above the navigation bar.
        LinearLayout controls=new LinearLayout(this); controls.setGravity(Gravity.CENTER); controls.setOrientation(LinearLayout.HORIZONTAL); controls.setPadding(dp(7),dp(8),dp(7),dp(8)); controls.setBackground(callPill(video?Color.argb(232,249,245,250):Color.WHITE)); controls.setElevation(dp(5)); FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(MATCH_PARENT,dp(74),Gravity.BOTTOM); cp.setMargins(dp(12),0,dp(12),dp(14)); root.addView(controls,cp);
        // On each insets pass, the top bar moves below the status bar or cutout and the controls
        // sit 14 dp above the navigation bar. On video calls, the second-to-last child of root,
        // which by the add order is the self-view frame, keeps its 116 dp clearance above the
        // bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,windowInsets)->{Insets bars=windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());FrameLayout.LayoutParams tlp=(FrameLayout.LayoutParams)topBar.getLayoutParams();tlp.topMargin=bars.top+dp(8);topBar.setLayoutParams(tlp);FrameLayout.LayoutParams clp=(FrameLayout.LayoutParams)controls.getLayoutParams();clp.bottomMargin=bars.bottom+dp(14);controls.setLayoutParams(clp);if(video){View pipChild=root.getChildAt(root.getChildCount()-2);if(pipChild!=null&&pipChild.getLayoutParams() instanceof FrameLayout.LayoutParams){FrameLayout.LayoutParams plp=(FrameLayout.LayoutParams)pipChild.getLayoutParams();plp.bottomMargin=bars.bottom+dp(116);pipChild.setLayoutParams(plp);}}return windowInsets;});ViewCompat.requestApplyInsets(root);
        // Buttons join the row in the order Sound, Mic, then Cam and Flip on video calls, with End
        // last.
        speakerButton=control("◖  Sound",false); muteButton=control("♩  Mic",false); Button endButton=control("☎  End",true); addControl(controls,speakerButton); addControl(controls,muteButton);
        if(video){cameraButton=control("▣  Cam",false); flipButton=control("↻  Flip",false); addControl(controls,cameraButton); addControl(controls,flipButton);} addControl(controls,endButton);
        speakerButton.setOnClickListener(v->toggleSpeaker(speakerButton));
        // Muting toggles the enabled flag of the local audio track and does not stop capture.
        // Before prepareMedia has made the track, the tap does nothing.
        muteButton.setOnClickListener(v->{if(localAudio!=null){localAudio.setEnabled(!localAudio.enabled());muteButton.setText(localAudio.enabled()?"Mute":"Unmute");}});
        // Turning the camera off disables the local video track while the capturer keeps running.
        if(cameraButton!=null)cameraButton.setOnClickListener(v->{if(localVideo!=null){cameraOn=!cameraOn;localVideo.setEnabled(cameraOn);cameraButton.setText(cameraOn?"Cam on":"Cam off");}});
        // The switch result arrives off the UI thread, so the self view's mirroring is updated
        // through runOnUiThread. It is mirrored for the front camera and unmirrored for the back
        // one.
        if(flipButton!=null)flipButton.setOnClickListener(v->{if(capturer instanceof CameraVideoCapturer)((CameraVideoCapturer)capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler(){public void onCameraSwitchDone(boolean front){frontCamera=front;runOnUiThread(()->{if(localView!=null)localView.setMirror(front);});}public void onCameraSwitchError(String error){runOnUiThread(()->state("Camera switch failed. "+error));}});});
        endButton.setOnClickListener(v->endCall());
    }
    /**
     * A zero width with weight 1 gives every button an equal share of the row: thirds on audio
     * calls, fifths on video calls.
     */
    private void addControl(LinearLayout row,Button b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(54),1f);p.setMargins(dp(2),0,dp(2),0);row.addView(b,p);}
    /**
     * Rounded 22 dp pill with a thin pink border, used for the top bar items and the control row.
     */
    private GradientDrawable callPill(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(22));d.setStroke(dp(1),Color.rgb(239,222,232));return d;}
    /**
     * Each field keeps its previous value when the JSON lacks that key, so updateMeter(new
     * JSONObject()) just redraws with the current numbers. Names longer than 13 characters are cut
     * to 12 plus an ellipsis. The earner's rate is tokensPerMinute times tokenValue: the defaults
     * 10 and 0.1 show ₹1.00 / min, and 50 for video shows ₹5.00 / min. For any other pairing the
     * text is left unchanged.
     */
    private void updateMeter(JSONObject meter){if(meterView==null)return;tokensPerMinute=meter.optInt("tokens_per_minute",tokensPerMinute);tokenValue=meter.optDouble("token_value",tokenValue);meteredTokens=meter.optLong("tokens_total",meteredTokens);meteredEarning=meter.optDouble("earning_total",meteredEarning);String shortPeer=peerName.length()>13?peerName.substring(0,12)+"…":peerName;if(caller&&"male".equalsIgnoreCase(myGender)&&"female".equalsIgnoreCase(peerGender)){meterView.setText("TO "+shortPeer+"\n−"+tokensPerMinute+" tokens/min\nUsed: "+String.format(Locale.ROOT,"%d",meteredTokens));meterView.setBackground(pill(Color.rgb(197,48,66)));}else if(!caller&&"female".equalsIgnoreCase(myGender)&&"male".equalsIgnoreCase(peerGender)){meterView.setText("FROM "+shortPeer+"\n₹"+String.format(Locale.ROOT,"%.2f",tokensPerMinute*tokenValue)+" / min\nEarned: ₹"+String.format(Locale.ROOT,"%.2f",meteredEarning));meterView.setBackground(pill(Color.rgb(42,142,95)));}}
    private GradientDrawable pill(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(14));return d;}
    /**
     * danger selects the solid red style used by End; the other buttons get a pale fill and a
     * border.
     */
    private Button control(String label,boolean danger){Button b=new Button(this);b.setAllCaps(false);b.setText(label);b.setTextSize(9);b.setMaxLines(1);b.setEllipsize(TextUtils.TruncateAt.END);b.setTextColor(danger?Color.WHITE:Color.rgb(79,63,96));b.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD));b.setPadding(dp(2),0,dp(2),0);GradientDrawable bg=new GradientDrawable();bg.setColor(danger?Color.rgb(226,66,84):Color.rgb(245,235,244));
        bg.setCornerRadius(dp(28));
        if(!danger)bg.setStroke(dp(1),Color.rgb(232,213,228));b.setBackground(bg);return b;}

    /**
     * RECORD_AUDIO is needed for every call, and CAMERA only for video. When nothing is missing,
     * initCall runs at once; otherwise the result callback for request code 7201 decides.
     */
    private void requestMediaPermissions(){List<String> ps=new ArrayList<>();if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)ps.add(Manifest.permission.RECORD_AUDIO);if(callType.equalsIgnoreCase("VIDEO")&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)ps.add(Manifest.permission.CAMERA);if(ps.isEmpty())initCall();else requestPermissions(ps.toArray(new String[0]),7201);}
    /**
     * A single denied permission ends the call through endCall, which still notifies the server.
     * An empty grants array skips the loop and proceeds to initCall.
     */
    @Override public void onRequestPermissionsResult(int code,String[] names,int[] grants){super.onRequestPermissionsResult(code,names,grants);if(code!=7201)return;for(int g:grants)if(g!=PackageManager.PERMISSION_GRANTED){toast("Microphone/camera permission is needed for calls.");endCall();return;}initCall();}

    /**
     * The remote renderer's first-frame event hides the identity view so the video is no longer
     * covered. Any exception in the setup chain is only shown in the status line, and the screen
     * stays open until the user ends it.
     */
    private void initCall(){if(ending)return;try{egl=EglBase.create();remoteView.init(egl.getEglBaseContext(),new RendererCommon.RendererEvents(){public void onFirstFrameRendered(){runOnUiThread(()->{if(identityView!=null)identityView.setVisibility(View.GONE);});}public void onFrameResolutionChanged(int w,int h,int rot){}});remoteView.setEnableHardwareScaler(true);remoteView.setMirror(false);remoteView.setZOrderMediaOverlay(false);
            // The factory must be initialized before it is built, and all media objects share
            // egl's context. Communication audio mode is set with the speakerphone on for video
            // and off for audio, and speaker mirrors that so the Sound button toggles from the
            // right state. prepareMedia must run before fetchIceAndConnect, because the local
            // tracks are added to the peer connection there.
            if(localView.getVisibility()==View.VISIBLE){localView.init(egl.getEglBaseContext(),null);localView.setMirror(true);localView.setZOrderMediaOverlay(true);}PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());factory=PeerConnectionFactory.builder().setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(),true,true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);am.setMode(AudioManager.MODE_IN_COMMUNICATION);am.setSpeakerphoneOn(callType.equalsIgnoreCase("VIDEO"));speaker=callType.equalsIgnoreCase("VIDEO");startCallService();prepareMedia();fetchIceAndConnect();}catch(Exception e){state("Could not start call: "+e.getMessage());}}
    /**
     * Starts CallService as a foreground service with the peer name and call type. A failure to
     * start it is ignored and the call goes on.
     */
    private void startCallService(){try{startForegroundService(new Intent(this,CallService.class).putExtra("peer_name",peerName).putExtra("call_type",callType));}catch(Exception ignored){}}
    /**
     * The audio constraints turn on echo cancellation, noise suppression, gain control and the
     * high-pass filter. For video, a front camera is preferred and a back camera is the fallback,
     * with frontCamera cleared. With neither, the thrown exception stops initCall's setup. Capture
     * runs at 640 by 480 and 24 frames per second through a texture helper on its own thread, and
     * the local track is drawn into the self view.
     */
    private void prepareMedia(){MediaConstraints ac=new MediaConstraints();ac.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation","true"));ac.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression","true"));ac.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl","true"));ac.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter","true"));audioSource=factory.createAudioSource(ac);localAudio=factory.createAudioTrack("saathi_audio_"+callId,audioSource);localAudio.setEnabled(true);if(callType.equalsIgnoreCase("VIDEO")){CameraEnumerator e=Camera2Enumerator.isSupported(this)?new Camera2Enumerator(this):new Camera1Enumerator(true);String chosen=null;for(String name:e.getDeviceNames())if(e.isFrontFacing(name)){chosen=name;break;}if(chosen==null)for(String name:e.getDeviceNames())if(e.isBackFacing(name)){chosen=name;frontCamera=false;break;}if(chosen==null)throw new IllegalStateException("No camera is available");capturer=e.createCapturer(chosen,null);videoSource=factory.createVideoSource(false);textureHelper=SurfaceTextureHelper.create("SaathiCameraThread",egl.getEglBaseContext());capturer.initialize(textureHelper,getApplicationContext(),videoSource.getCapturerObserver());capturer.startCapture(640,480,24);localVideo=factory.createVideoTrack("saathi_video_"+callId,videoSource);localVideo.addSink(localView);}}
    /**
     * Runs on an io thread and may block on the warmup future. ICE JSON in the intent wins;
     * otherwise the warmup result is awaited, or the servers are fetched now. An empty or absent
     * ice_servers array fails the setup, but entries whose urls are not turn or stun are skipped
     * without error. The config uses unified plan, max bundle and required RTCP mux, and
     * pre-gathers 4 candidates. The poll loop starts only after the peer and its tracks exist, so
     * the signals it handles find a peer.
     */
    private void fetchIceAndConnect(){io.execute(()->{try{JSONObject ice;String liveIce=getIntent().getStringExtra("ice_servers_json");if(liveIce!=null&&!liveIce.isEmpty())ice=new JSONObject(liveIce);else{Future<JSONObject> warmup=iceWarmup;ice=warmup!=null?warmup.get():calls.iceServers();}JSONArray servers=ice.optJSONArray("ice_servers");if(servers==null||servers.length()==0)throw new IllegalStateException("No TURN/STUN servers were returned");List<PeerConnection.IceServer> list=new ArrayList<>();for(int i=0;i<servers.length();i++){JSONObject s=servers.optJSONObject(i);if(s==null)continue;Object urls=s.opt("urls");if(urls instanceof JSONArray){JSONArray arr=(JSONArray)urls;for(int j=0;j<arr.length();j++)addIce(list,arr.optString(j),s);}else addIce(list,String.valueOf(urls),s);}PeerConnection.RTCConfiguration cfg=new PeerConnection.RTCConfiguration(list);cfg.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;cfg.iceCandidatePoolSize=4;cfg.bundlePolicy=PeerConnection.BundlePolicy.MAXBUNDLE;cfg.rtcpMuxPolicy=PeerConnection.RtcpMuxPolicy.REQUIRE;peer=factory.createPeerConnection(cfg,observer);if(peer==null)throw new IllegalStateException("WebRTC peer could not be created");peer.addTrack(localAudio,Collections.singletonList("saathi"));if(localVideo!=null)peer.addTrack(localVideo,Collections.singletonList("saathi"));runOnUiThread(()->state(caller?"Waiting for "+peerName+" to answer…":"Connected to call. Setting up media…"));poll();}catch(Exception e){runOnUiThread(()->state("Secure connection failed: "+e.getMessage()));}});}
    /**
     * An entry without urls arrives here as the text null and fails the prefix test; the test also
     * admits turns and stuns URLs. optString gives an empty string for a missing username or
     * credential, and an empty value is not set.
     */
    private void addIce(List<PeerConnection.IceServer> list,String url,JSONObject s){if(url!=null&&(url.startsWith("turn")||url.startsWith("stun"))){String user=s.optString("username");String cred=s.optString("credential");PeerConnection.IceServer.Builder b=PeerConnection.IceServer.builder(url);if(!user.isEmpty())b.setUsername(user);if(!cred.isEmpty())b.setPassword(cred);list.add(b.createIceServer());}}
    /**
     * Video is attached on the UI thread. The track already shown is ignored, a previous remote
     * track is detached first, and the remote view is made visible, even on an audio call. Remote
     * audio tracks are only enabled.
     */
    private void attachTrack(RtpReceiver receiver){if(receiver==null||receiver.track()==null)return;if(receiver.track() instanceof VideoTrack){VideoTrack track=(VideoTrack)receiver.track();runOnUiThread(()->{if(ending||remoteView==null||remoteVideoTrack==track)return;if(remoteVideoTrack!=null)try{remoteVideoTrack.removeSink(remoteView);}catch(Exception ignored){}remoteVideoTrack=track;track.setEnabled(true);remoteView.setVisibility(View.VISIBLE);track.addSink(remoteView);});}else if(receiver.track() instanceof AudioTrack){receiver.track().setEnabled(true);}}
    /**
     * Re-attaches every current receiver. attachTrack ignores a video track already on screen, so
     * repeating this does not attach it twice.
     */
    private void attachAllReceivers(){if(peer==null)return;try{for(RtpReceiver r:peer.getReceivers())attachTrack(r);}catch(Exception ignored){}}
    /**
     * Audio is always requested; video only on video calls.
     */
    private MediaConstraints sdpConstraints(){MediaConstraints c=new MediaConstraints();c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio","true"));c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",callType.equalsIgnoreCase("VIDEO")?"true":"false"));return c;}
    /**
     * Called from both the ICE and the peer connection state callbacks, possibly more than once.
     * announcePresence's guards keep a single confirmation sequence going.
     */
    private void connected(){runOnUiThread(()->{attachAllReceivers();announcePresence();});}
    /**
     * Asks the server whether both sides are present and retries every second until it reports
     * connected, with presenceInFlight blocking overlapping checks. A failed request counts as not
     * ready. On success the clock, waveform and meter start. The meter rate is set locally to 50
     * tokens a minute for video and 10 for audio and redrawn at once, and the first server meter
     * poll follows after 2.2 s.
     */
    private void announcePresence(){if(ending||callConnected||presenceInFlight)return;presenceInFlight=true;io.execute(()->{boolean ready=false;try{ready=calls.presence(callId).optBoolean("connected",false);}catch(Exception ignored){}boolean finalReady=ready;runOnUiThread(()->{presenceInFlight=false;if(ending)return;if(finalReady){callConnected=true;connectedAtMillis=System.currentTimeMillis();timerView.setVisibility(View.VISIBLE);if(soundWaveView!=null){soundWaveView.setVisibility(View.VISIBLE);soundWaveView.start();}state("Connected with "+peerName);handler.post(callClock);tokensPerMinute="VIDEO".equalsIgnoreCase(callType)?50:10;updateMeter(new JSONObject());handler.postDelayed(meterPoll,2200);}else handler.postDelayed(this::announcePresence,1000);});});}
    private SdpObserver noopSdp(){return new SdpObserver(){public void onCreateSuccess(SessionDescription sdp){}public void onSetSuccess(){}public void onCreateFailure(String e){}public void onSetFailure(String e){}};} 
    /**
     * Caller side only, run once by poll when the status turns accepted. The offer is signaled
     * only after it is set as the local description, so a failure there shows a message and sends
     * nothing.
     */
    private void createOffer(){if(peer==null)return;peer.createOffer(new SdpObserver(){public void onCreateFailure(String e){runOnUiThread(()->state("Could not create call offer: "+e));}public void onSetFailure(String e){}
        public void onCreateSuccess(SessionDescription offer){peer.setLocalDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription s){}public void onCreateFailure(String e){}public void onSetSuccess(){sendSignal("offer",sdpJson(offer));runOnUiThread(()->state("Calling securely…"));}public void onSetFailure(String e){runOnUiThread(()->state("Could not set up call offer: "+e));}},offer);}public void onSetSuccess(){}},sdpConstraints());}
    /**
     * Callee side. The offer is applied first; then queued candidates are flushed, receivers
     * attached, and an answer created, set locally and only then sent. The type defaults to offer,
     * and a missing sdp throws and shows Invalid call offer.
     */
    private void receiveOffer(JSONObject data){try{SessionDescription offer=new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.optString("type","offer")),data.getString("sdp"));peer.setRemoteDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription s){}public void onCreateFailure(String e){}public void onSetFailure(String e){runOnUiThread(()->state("Call offer could not be applied."));}
                public void onSetSuccess(){remoteSet=true;flushIce();attachAllReceivers();peer.createAnswer(new SdpObserver(){public void onCreateFailure(String e){runOnUiThread(()->state("Could not answer call: "+e));}public void onSetFailure(String e){}
                    public void onCreateSuccess(SessionDescription answer){peer.setLocalDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription s){}public void onCreateFailure(String e){}public void onSetFailure(String e){runOnUiThread(()->state("Could not set up call answer: "+e));}
                        public void onSetSuccess(){sendSignal("answer",sdpJson(answer));runOnUiThread(()->state("Connected to call. Setting up media…"));}},answer);}public void onSetSuccess(){}},sdpConstraints());}},offer);}catch(Exception e){runOnUiThread(()->state("Invalid call offer."));}}
    /**
     * Caller side. Applying the answer sets remoteSet and flushes candidates that arrived earlier.
     */
    private void receiveAnswer(JSONObject data){try{SessionDescription answer=new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.optString("type","answer")),data.getString("sdp"));peer.setRemoteDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription s){}public void onSetSuccess(){remoteSet=true;flushIce();attachAllReceivers();}public void onCreateFailure(String e){}public void onSetFailure(String e){runOnUiThread(()->state("Call answer could not be applied."));}},answer);}catch(Exception e){runOnUiThread(()->state("Invalid call answer."));}}
    /**
     * sdpMid and sdpMLineIndex default to an empty string and 0 when absent. A missing candidate
     * string throws, and the signal is dropped. While remoteSet is false, the candidate waits for
     * flushIce.
     */
    private void receiveIce(JSONObject data){try{IceCandidate candidate=new IceCandidate(data.optString("sdpMid"),data.optInt("sdpMLineIndex"),data.getString("candidate"));synchronized(queuedIce){if(!remoteSet){queuedIce.add(candidate);return;}}peer.addIceCandidate(candidate);}catch(Exception ignored){}}
    /**
     * The queue is taken and emptied under its lock, after remoteSet is set, so a candidate that the
     * poll thread queues meanwhile is neither lost nor added twice.
     */
    private void flushIce(){if(peer==null)return;List<IceCandidate> queued;synchronized(queuedIce){queued=new ArrayList<>(queuedIce);queuedIce.clear();}for(IceCandidate c:queued)peer.addIceCandidate(c);}
    /**
     * Fire and forget on the io pool; a failed send is dropped with no retry.
     */
    private void sendSignal(String type,JSONObject payload){io.execute(()->{try{calls.sendSignal(callId,type,payload);}catch(Exception ignored){}});}
    /**
     * Each cycle makes one request on an io thread and re-arms through the handler 300 ms later
     * while the call is not ending. A rejected, missed or ended status closes the screen, and an
     * accepted status makes the caller send its one offer. Signals advance signalCursor to the
     * largest id seen and are routed by role: offers only to the callee, answers only to the
     * caller, ICE to both, while hangup closes the screen. A request failure shows Reconnecting…
     * and polls again.
     */
    private void poll(){if(ending)return;io.execute(()->{try{JSONObject r=calls.poll(callId,signalCursor);String status=r.optString("call_status");if(status.equals("rejected")||status.equals("missed")||status.equals("ended")){runOnUiThread(()->{state(status.equals("missed")?"No answer":"Call "+status);ending=true;cleanup(true);});return;}if(status.equals("accepted")&&caller&&!offerSent){offerSent=true;createOffer();}JSONArray signals=r.optJSONArray("signals");if(signals!=null)for(int i=0;i<signals.length();i++){JSONObject wrapped=signals.optJSONObject(i);if(wrapped==null)continue;signalCursor=Math.max(signalCursor,wrapped.optLong("id"));String type=wrapped.optString("signal_type");JSONObject payload=wrapped.optJSONObject("payload");if(payload==null)continue;if(type.equals("offer")&&!caller)receiveOffer(payload);else if(type.equals("answer")&&caller)receiveAnswer(payload);else if(type.equals("ice"))receiveIce(payload);else if(type.equals("hangup")){runOnUiThread(()->{state("The other person ended the call.");ending=true;cleanup(true);});return;}}}catch(Exception e){runOnUiThread(()->state("Reconnecting…"));}if(!ending)handler.postDelayed(this::poll,300);});}
    /**
     * Serializes a description into the type and sdp fields that receiveOffer and receiveAnswer
     * read back.
     */
    private JSONObject sdpJson(SessionDescription s){JSONObject o=new JSONObject();try{o.put("type",s.type.canonicalForm());o.put("sdp",s.description);}catch(Exception ignored){}return o;}
    /**
     * Bridges WebRTC callbacks, which arrive on WebRTC threads, to the call. Connection states
     * drive connected() or a failure message, local candidates are sent as ice signals, and new
     * remote tracks go to attachTrack.
     */
    private final PeerConnection.Observer observer=new PeerConnection.Observer(){
        public void onSignalingChange(PeerConnection.SignalingState s){}
        // CONNECTED and COMPLETED both count as connected, and FAILED shows a message. Any other
        // state changes nothing.
        public void onIceConnectionChange(PeerConnection.IceConnectionState s){if(s==PeerConnection.IceConnectionState.CONNECTED||s==PeerConnection.IceConnectionState.COMPLETED)connected();else if(s==PeerConnection.IceConnectionState.FAILED)runOnUiThread(()->state("Network route failed. Check data/Wi-Fi and TURN setup."));}
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState s){}
        public void onConnectionChange(PeerConnection.PeerConnectionState s){if(s==PeerConnection.PeerConnectionState.CONNECTED)connected();else if(s==PeerConnection.PeerConnectionState.FAILED)runOnUiThread(()->state("Connection failed. Please retry the call."));}
        public void onIceConnectionReceivingChange(boolean b){}
        public void onIceGatheringChange(PeerConnection.IceGatheringState s){}
        // Each locally gathered candidate is sent at once, under the field names receiveIce reads.
        public void onIceCandidate(IceCandidate c){JSONObject o=new JSONObject();try{o.put("candidate",c.sdp);o.put("sdpMid",c.sdpMid);o.put("sdpMLineIndex",c.sdpMLineIndex);}catch(Exception ignored){}sendSignal("ice",o);}
        public void onIceCandidatesRemoved(IceCandidate[] c){}
        public void onAddStream(MediaStream s){}
        public void onRemoveStream(MediaStream s){}
        public void onDataChannel(DataChannel d){}
        public void onRenegotiationNeeded(){}
        public void onAddTrack(RtpReceiver r,MediaStream[] s){attachTrack(r);}
        // Tracks can be reported through both onAddTrack and onTrack. attachTrack ignores a video
        // track already shown, so the second report does not attach it again.
        public void onTrack(RtpTransceiver t){attachTrack(t.getReceiver());}
    };
    /**
     * Flips the speakerphone route and relabels the button. speaker starts from the value initCall
     * chose.
     */
    private void toggleSpeaker(Button b){AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);speaker=!speaker;am.setSpeakerphoneOn(speaker);b.setText(speaker?"Spkr ✓":"Speaker");}
    /**
     * Runs once, guarded by ending, which also stops poll, presence and the meter from re-arming.
     * On an io thread it sends a hangup signal, ends the call and requests settlement, ignoring
     * each failure. The summary adds the settled amounts to the totals already metered: 20 metered
     * tokens and 10 settled show 30 tokens charged. Without a settlement the text is just Call
     * ended.
     */
    private void endCall(){if(ending)return;ending=true;handler.removeCallbacks(callClock);handler.removeCallbacks(meterPoll);io.execute(()->{try{calls.sendSignal(callId,"hangup",new JSONObject());}catch(Exception ignored){}try{calls.end(callId);}catch(Exception ignored){}JSONObject settled=null; try{settled=calls.settle(callId);}catch(Exception ignored){}JSONObject finalSettled=settled;runOnUiThread(()->{String message="Call ended";if(finalSettled!=null&&caller&&"male".equalsIgnoreCase(myGender)&&"female".equalsIgnoreCase(peerGender))message="Call ended · "+finalSettled.optInt("minutes")+" min · "+(meteredTokens+finalSettled.optInt("tokens"))+" tokens charged";else if(finalSettled!=null&&!caller&&"female".equalsIgnoreCase(myGender))message="Call ended · ₹"+String.format(Locale.ROOT,"%.2f",meteredEarning+finalSettled.optDouble("earning"))+" earned from "+peerName;state(message);cleanup(true);});});}
    /**
     * Releases in dependency order. The remote sink is detached and capture stopped before the
     * peer closes; tracks and sources go before their factory, and the renderers and texture
     * helper are released before the egl they draw with. The audio mode is then restored and the
     * call service stopped. One catch covers the whole sequence, so an exception skips every step
     * after it. finishActivity is false only when called from onDestroy.
     */
    private void cleanup(boolean finishActivity){try{if(soundWaveView!=null)soundWaveView.stop();if(remoteVideoTrack!=null&&remoteView!=null){try{remoteVideoTrack.removeSink(remoteView);}catch(Exception ignored){}remoteVideoTrack=null;}if(capturer!=null){capturer.stopCapture();capturer.dispose();capturer=null;}if(peer!=null){peer.close();peer.dispose();peer=null;}if(localVideo!=null)localVideo.dispose();if(videoSource!=null)videoSource.dispose();if(audioSource!=null)audioSource.dispose();if(factory!=null)factory.dispose();if(textureHelper!=null)textureHelper.dispose();if(remoteView!=null)remoteView.release();if(localView!=null)localView.release();if(egl!=null)egl.release();AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);am.setSpeakerphoneOn(false);am.setMode(AudioManager.MODE_NORMAL);stopService(new Intent(this,CallService.class));}catch(Exception ignored){} if(finishActivity)finish();}
    /**
     * Does nothing while the status view does not exist.
     */
    private void state(String text){if(stateView!=null)stateView.setText(text);}
    private void toast(String message){Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
    /**
     * Rounds to the nearest pixel: 4 dp at density 2.625 gives 10.5 + 0.5, so 11 px. Back ends the
     * call rather than just leaving. onDestroy cleans up itself only when no end path has started,
     * then marks the call ending, so that no poll re-arms, and interrupts io tasks.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}    @Override public void onBackPressed(){endCall();}    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);if(!ending)cleanup(false);ending=true;io.shutdownNow();super.onDestroy();}

    /** Theme-colored oscillating waveform shown during audio-only calls. */
    private final class SoundWaveView extends View {
        private final Paint wavePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path wavePath=new Path();
        private ValueAnimator animator;
        /**
         * Current phase in radians, between 0 and 2π, which the animator advances to make the
         * waves move.
         */
        private float phase=0f;
        /**
         * The paint only strokes, with round ends and joins and a 2 dp width.
         */
        SoundWaveView(Context c){super(c);wavePaint.setStyle(Paint.Style.STROKE);wavePaint.setStrokeWidth(dp(2));wavePaint.setStrokeCap(Paint.Cap.ROUND);wavePaint.setStrokeJoin(Paint.Join.ROUND);}
        /**
         * Starting again is skipped while an animation runs. One phase cycle takes 1050 ms and
         * repeats without end, and each step invalidates the view.
         */
        void start(){if(animator!=null&&animator.isRunning())return;animator=ValueAnimator.ofFloat(0f,(float)(Math.PI*2));animator.setDuration(1050);animator.setRepeatCount(ValueAnimator.INFINITE);animator.addUpdateListener(a->{phase=(Float)a.getAnimatedValue();invalidate();});animator.start();}
        /**
         * Cancelling leaves phase where it was, so the last frame stays drawn as a still wave.
         */
        void stop(){if(animator!=null){animator.cancel();animator=null;}invalidate();}
        /**
         * Draws three sine lines with five full waves across the width, each line shifted 1.5 rad
         * from the one before. Amplitude grows by 2 dp per line, so 5, 7 and 9 dp, while alpha
         * falls through 220, 180 and 140. The envelope is 0.3 at the edges and 1.0 at mid-width,
         * where the sine term is 1 and gives 0.3 + 0.7. Points are joined every 2 dp, and at least
         * every pixel.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float w=getWidth();float h=getHeight();float center=h/2f;if(w<=0||h<=0)return;int[] colors={Color.rgb(218,75,128),Color.rgb(115,102,224),Color.rgb(236,133,172)};for(int line=0;line<3;line++){wavePath.reset();float amplitude=dp(5+line*2);for(int x=0;x<=w;x+=Math.max(1,dp(2))){float ratio=x/w;float envelope=(float)(0.30+0.70*Math.abs(Math.sin(Math.PI*ratio)));float y=center+(float)Math.sin(ratio*Math.PI*2*5+phase+line*1.5f)*amplitude*envelope;if(x==0)wavePath.moveTo(x,y);else wavePath.lineTo(x,y);}wavePaint.setColor(colors[line]);wavePaint.setAlpha(220-line*40);canvas.drawPath(wavePath,wavePaint);}}
        /**
         * Stops the animator so it does not keep invalidating a view that has left the window.
         */
        @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
    }
}
