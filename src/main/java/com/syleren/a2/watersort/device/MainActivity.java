/*
 * Hosts the water-sort game page in a locked-down WebView and connects it to native Bluetooth,
 * LAN, archive, record-export and session bridges. onCreate builds the layout, configures the
 * WebView and registers JavaScript interfaces according to the build: collection builds get no
 * Bluetooth or device bridge, and any build with a non-empty ARCHIVE_GAME gets the archive bridge.
 * It then loads the page from the virtual asset host, and the WebViewClient serves only bundled
 * assets. Native results return to the page through evaluateJavascript calls to optional window
 * callbacks, and these calls are skipped once web is null. Leaving a session is ordered by
 * homeExit: releaseControl has to finish before returnHome will open SiyiEntryActivity and finish
 * this activity.
 */
package com.syleren.a2.watersort.device;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Shared release and return-home state. DeviceBridge checks it to gate commands,
   * scanWithPermission checks it before scanning, and SessionBridge moves it through its stages.
   */
  private final SiyiHomeExit homeExit = new SiyiHomeExit();
  private WebView web;
  private DeviceBle ble;
  /**
   * Set only when the page sends start or scan; BLE events that arrive before then are dropped
   * instead of being pushed into a page that has not asked for them.
   */
  private boolean pageReady;
  /**
   * Remembers the last applyFullscreen value so that a back press first leaves fullscreen.
   */
  private boolean fullscreen;
  private SiyiActivation activation;
  private SiyiActivation.Installation installation;
  /**
   * Marks that request code 17 came from scanWithPermission, so onRequestPermissionsResult resumes
   * a scan only for a request this code made.
   */
  private boolean startPending;
  private LanBridge lan;
  private SiyiArchiveBridge archive;
  private SiyiLocalRecordZipBridge localZip;
  private SiyiRecordExportBridge recordExport;
  private SiyiProfiles profiles;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    activation=new SiyiActivation(this);
    installation=activation.load();
    // A "touch" build loads collection.html and never creates ble, so every use of ble below is
    // guarded by a null check or only reachable through DeviceBridge.
    boolean collection="touch".equals(BuildConfig.ARCHIVE_GAME);
    profiles=new SiyiProfiles(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Pads the root by the system bar insets so the page is not drawn under the bars, and returns
    // the insets unconsumed.
    root.setOnApplyWindowInsetsListener((v,i)->{
      v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),
          i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());
      return i;
    });
    localZip=new SiyiLocalRecordZipBridge(new File(getFilesDir(),"local-records"));
    web=new WebView(this); web.addJavascriptInterface(localZip,"SiyiLocalRecordZip");
    root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
    WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true);
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
    s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
    // With file and content access off and mixed content refused, the page can only load what
    // shouldInterceptRequest returns.
    s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
    s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true);
    if(!collection) {
      // BLE events are moved to the UI thread and spliced into script as a literal, so
      // event.toString() has to produce valid JSON.
      ble=new DeviceBle(this,event->runOnUiThread(()->{
        if(web==null||!pageReady) return;
        web.evaluateJavascript("window.onWaterSortDevice&&window.onWaterSortDevice("+
            event.toString()+")",null);
      }));
      web.addJavascriptInterface(new DeviceBridge(),"WaterSortDevice");
    }
    recordExport=new ExportBridge(); web.addJavascriptInterface(recordExport,"WaterSortAndroid");
    web.addJavascriptInterface(new SessionBridge(),"WaterSortSession");
    // Created in every build from the installation's game cloud settings; the event name is
    // quoted, and the event object is inserted as JSON.
    lan=new LanBridge(installation.gameCloud(),(name,e)->runOnUiThread(()->{
      if(web!=null) web.evaluateJavascript("window.onWaterSortLan&&window.onWaterSortLan("+
          JSONObject.quote(name)+","+e.toString()+")",null);
    })); web.addJavascriptInterface(lan,"WaterSortLan");
    // This is true for the "touch" collection build as well, because only an empty ARCHIVE_GAME
    // turns it off.
    boolean shopBuild=!BuildConfig.ARCHIVE_GAME.isEmpty();
    if(shopBuild){
      archive=new SiyiArchiveBridge(lan,new File(getFilesDir(),"siyi-archive"),
          (name,e)->runOnUiThread(()->{
        if(web!=null) web.evaluateJavascript("window.onSiyiArchive&&window.onSiyiArchive("+
            JSONObject.quote(name)+","+e.toString()+")",null);
      })); web.addJavascriptInterface(archive,"WaterSortArchive");
    }
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient(){
      // Serves only bundled game assets from the virtual asset host; everything else is blocked.
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest r) {
        Uri u=r.getUrl(); String p=u.getPath();
        // Anything but an https GET to HOST on the default port, under /game/, without ".." or a
        // backslash, gets a 403. For example, an explicit ":443" makes getPort() return 443 rather
        // than -1, so that request is denied.
        if(!"https".equals(u.getScheme())||!HOST.equals(u.getHost())||
            u.getPort()!=-1||p==null||!p.startsWith("/game/")||p.contains("..")||
            p.contains("\\")||!"GET".equals(r.getMethod()))
          return denied();
        // With no dot in the path, lastIndexOf gives -1, so ext is the whole path (for example
        // "/game/README") and falls through to application/octet-stream.
        String ext=p.substring(p.lastIndexOf('.')+1); String mime;
        switch(ext){
          case "html":mime="text/html";break; case "js": case "mjs":
          mime="text/javascript";break; case "css":mime="text/css";break;
          case "glb":mime="model/gltf-binary";break; case "jpg": case "jpeg":
          mime="image/jpeg"; break;
          case "png":mime="image/png";break; case "json":mime="application/json";break;
          case "ttf":mime="font/ttf";break; default:mime="application/octet-stream";break;
        }
        // The leading slash is dropped to form the asset path, so "/game/water-sort/device.html"
        // opens "game/water-sort/device.html". A missing asset throws IOException and becomes a
        // 403.
        try{java.util.Map<String,String> headers=new java.util.HashMap<>();
          headers.put("Cache-Control","no-cache");
          headers.put("Content-Security-Policy","default-src 'self' data: blob:; "+
              "script-src 'self' 'unsafe-inline'; worker-src 'self'; "+
              "style-src 'self' 'unsafe-inline'; connect-src 'self' blob:; "+
              "object-src 'none'; frame-src 'none'");
          return new WebResourceResponse(mime,"UTF-8",200,"OK",headers,
              getAssets().open(p.substring(1)));}
        catch(IOException e){return denied();}
      }
      // Returning true cancels every navigation, so the page stays on the URL loaded in onCreate.
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;}
      // Stops BLE foreground work and closes the export bridge, then replaces the dead WebView
      // with a text notice and sets web to null so later callbacks do nothing. Returning true
      // keeps the app process alive.
      @Override public boolean onRenderProcessGone(WebView v,android.webkit.
          RenderProcessGoneDetail d){
        if(ble!=null)ble.foreground(false);
        if(recordExport!=null)recordExport.close();
        root.removeView(v);
        v.destroy();
        web=null;
        TextView t=new TextView(MainActivity.this);
        // The message says the display process exited and the app should be reopened, that
        // auto-saved records remain on the device, and that the last unsaved stretch may be lost.
        t.setText("画面进程退出，请重新打开应用。已自动保存的记录仍在本机；尚未保存的最后一小段可能丢失。");
        t.setPadding(32,32,32,32);
        root.addView(t);
        return true;
      }
    });
    WebView.setWebContentsDebuggingEnabled(false);
    String page=collection?"collection.html":"device.html";
    web.loadUrl("https://"+HOST+"/game/water-sort/"+page+
        "?android=1&prepare=1&v=0.3.15-siyi.28-ecs.1&lanExecution=1");
  }

  /**
   * Sends a permission-type event carrying a quoted code string; the callers use LOCATION_OFF,
   * BLUETOOTH_ERROR, PERMISSION_DENIED and INVALID_COMMAND.
   */
  private void deviceNotice(String code){
    if(web!=null)web.evaluateJavascript("window.onWaterSortDevice&&"+
        "window.onWaterSortDevice({type:'permission',code:"+
        JSONObject.quote(code)+"})",null);
  }

  private void scanWithPermission(){
    if(!homeExit.controlsAllowed()) return;
    // Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
    // location instead.
    String[] permissions=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?new String[]{Manifest.permission.
        BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}:
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    // If any one permission is missing, the whole set is requested under code 17 and the scan
    // waits for onRequestPermissionsResult.
    for(String permission:permissions){
      if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){
        startPending=true; requestPermissions(permissions,17); return;
      }
    }
    // Before Android 12 a location services check also applies: API 28 and later ask
    // isLocationEnabled, and older versions accept either the GPS or the network provider being
    // on.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
      LocationManager m=getSystemService(LocationManager.class);
      boolean enabled=m!=null&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?m.isLocationEnabled():
          m.isProviderEnabled(LocationManager.GPS_PROVIDER)||
          m.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
      if(!enabled){deviceNotice("LOCATION_OFF");return;}
    }
    // Any exception from building or sending the scan command is reported to the page as
    // BLUETOOTH_ERROR.
    try{ble.command(new JSONObject().put("action","scan"));}catch(Exception e){
      deviceNotice("BLUETOOTH_ERROR");
    }
  }

  @Override public void onRequestPermissionsResult(int request,String[] permissions,
      int[] results){
    super.onRequestPermissionsResult(request,permissions,results);
    if(request!=17||!startPending)return;
    startPending=false;
    // An empty results array, which comes from a cancelled request, counts as denied; otherwise
    // every entry must be granted.
    boolean granted=results.length>0;
    for(int result:results)granted&=result==PackageManager.PERMISSION_GRANTED;
    // Turns BLE foreground back on and re-enters scanWithPermission, which now passes the
    // permission check.
    if(granted){ble.foreground(true);scanWithPermission();}else deviceNotice("PERMISSION_DENIED");
  }

  /**
   * JavaScript calls this off the UI thread. Null input or input over 4096 characters is dropped
   * before the work is posted to the UI thread.
   */
  private final class DeviceBridge { @JavascriptInterface public void command(String json){
    if(json==null||json.length()>4096)return;
    runOnUiThread(()->{
      if(web==null)return;
      try{JSONObject next=new JSONObject(json); String action=next.optString("action");
        // While homeExit disallows controls, only pause and disconnect are let through, so the
        // page can still stop the device during an exit.
        if(!homeExit.controlsAllowed()&&!action.equals("pause")&&!action.equals("disconnect"))
          return;
        // start and scan both go through the permission flow instead of straight to ble, and they
        // are what set pageReady.
        if(action.equals("start")||action.equals("scan")){
          pageReady=true; scanWithPermission();
        } else {
          // A lease needs a control object whose mode LanEndpoint.executionMode accepts. Otherwise
          // that session is paused and the page gets INVALID_COMMAND.
          if(action.equals("lease")){
            JSONObject control=next.optJSONObject("control");
            if(control==null||!LanEndpoint.executionMode(control.optInt("mode",-1))){
              ble.command(new JSONObject().put("action","pause")
                  .put("session",next.optString("session")));
              deviceNotice("INVALID_COMMAND");
              return;
            }
          }
          ble.command(next);
        }
      }catch(Exception e){deviceNotice("INVALID_COMMAND");}
    });
  }}

  /**
   * Builds the reply object for session calls; outcome and already_closed are added together, and
   * only when outcome is non-null.
   */
  private static JSONObject homeResult(
      boolean ok,
      String code,
      String outcome,
      boolean alreadyClosed
  ){
    try {
      JSONObject result=new JSONObject().put("ok",ok);
      if(code!=null)result.put("code",code);
      if(outcome!=null) {
        result.put("outcome",outcome)
            .put("already_closed",alreadyClosed);
      }
      return result;
    }catch(JSONException e){throw new IllegalStateException(e);}
  }

  /**
   * The id is quoted as a string, and the result is inserted as a JSON object argument to the
   * named window callback.
   */
  private void sessionReply(String callbackName,String id,JSONObject result){
    if(web!=null)web.evaluateJavascript("window."+callbackName+"&&window."+
        callbackName+"("+JSONObject.quote(id)+","+result+")",null);
  }

  private void releaseReply(String id){
    SiyiHomeExit.Stage stage=homeExit.stage();
    // NAVIGATING counts as released, because navigation only begins after a release.
    boolean released=stage==SiyiHomeExit.Stage.RELEASED||stage==SiyiHomeExit.Stage.NAVIGATING;
    sessionReply("onSiyiControlReleased",id,homeResult(
        released,
        released?null:"SIYI_CONTROL_RELEASE_UNCONFIRMED",
        homeExit.outcome(),
        homeExit.alreadyClosed()
    ));
  }

  private static WebResourceResponse denied(){
    return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",
        Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
  }
  private final class SessionBridge {
    /**
     * Caches only a successful result. A failure is returned without caching, so the next call
     * reads the intent and profile again.
     */
    private String resolvedContext;
    @JavascriptInterface public synchronized String context(){
      if(resolvedContext!=null)return resolvedContext;
      // Context comes from the entry_method and local_profile_id intent extras, plus the release
      // timeout, app version and pad instance id.
      try{JSONObject value=profiles.gameContext(getIntent().getStringExtra(
          "entry_method"),getIntent()
          .getStringExtra("local_profile_id")); value.put(
          "release_timeout_ms",releaseTimeoutMs());
      value.put("app_version_name","0.3.15-siyi.28-ecs.1")
          .put("app_version_code",BuildConfig.VERSION_CODE);
      value.put("pad_instance_id",activation.padInstanceId(installation));
      resolvedContext=new JSONObject().put("ok",true).put("value",value).toString();
      return resolvedContext;
      } catch (JSONException | IllegalArgumentException e) {
        return "{\"ok\":false,\"code\":\"SIYI_ENTRY_INVALID\"}";
      } catch (RuntimeException e) {
        return "{\"ok\":false,\"code\":\"SIYI_PROFILE_READ_FAILED\"}";
      }
    }
    @JavascriptInterface public long releaseTimeoutMs(){return 7000L;}
    @JavascriptInterface public String playerDataConfiguration(){
      if(lan==null)return"{\"code\":\"LAN_NOT_CONFIGURED\"}";
      return lan.configuration();
    }
    @JavascriptInterface public void playerData(
        String requestId,
        String operation,
        String requestJson
    ){
      // The id is limited to 1–80 letters, digits or hyphens; anything else is dropped with no
      // reply.
      if(requestId==null||!requestId.matches("[A-Za-z0-9-]{1,80}"))return;
      // lan may invoke this from another thread, so the script is built here and run on the UI
      // thread.
      BiConsumer<String,JSONObject> reply=(id,result)->{
        String callback="window.onSiyiPlayerData&&window.onSiyiPlayerData("+
            JSONObject.quote(id)+","+result.toString()+")";
        runOnUiThread(()->{
          if(web!=null)web.evaluateJavascript(callback,null);
        });
      };
      try{
        if(lan==null){
          reply.accept(requestId,new JSONObject().put("ok",false)
              .put("code","LAN_NOT_CONFIGURED").put("unknown",false));
        }else {
          // The request body is built together with the cached or freshly built context JSON
          // string.
          JSONObject body=SiyiPlayerDataRequest.body(operation,requestJson,context());
          lan.playerRequest(requestId,operation,body.toString(),reply);
        }
      } catch(JSONException|IllegalArgumentException e){
        reply.accept(
            requestId,
            homeResult(
                false,
                "PERSON_NOT_CONFIRMED".equals(e.getMessage())
                    ?"PERSON_NOT_CONFIRMED"
                    :"PLAYER_DATA_INVALID_REQUEST",
                null,
                false
            )
        );
      }
    }

    /**
     * Returns false at once for an invalid id; true only means the request was accepted, and the
     * outcome arrives later through onSiyiControlReleased.
     */
    @JavascriptInterface public boolean releaseControl(String id){
      if(!SiyiHomeExit.validId(id))return false;
      runOnUiThread(()->{
        if(web==null)return;
        // A record export in progress blocks the release before homeExit state is touched, so a
        // retry after the export can still START.
        if(recordExport.busy()){
          sessionReply("onSiyiControlReleased",id,homeResult(
              false,
              "SIYI_EXIT_BUSY",
              null,
              false
          ));
          return;
        }
        switch(homeExit.beginRelease(id)) {
          case START:
            // A collection build has no BLE, so the release is finished immediately as a success
            // with NO_APPLICATION_START and already closed set to true.
            if(ble==null){
              if(homeExit.releaseFinished(
                  id,
                  true,
                  "NO_APPLICATION_START",
                  true
              )){
                releaseReply(id);
              }
            }else{
              // The BLE callback is moved to the UI thread, and a reply is sent only when homeExit
              // accepts this result for this id.
              ble.releaseControl((success,message,alreadyClosed)->runOnUiThread(()->{
                if(web!=null&&homeExit.releaseFinished(id,success,message,alreadyClosed))
                  releaseReply(id);
              }));
            }
            break;
          // REPLAY re-sends the recorded result for an id that was already released.
          case REPLAY:
            releaseReply(id);
            break;
          case BUSY:
            sessionReply("onSiyiControlReleased",id,homeResult(
                false,
                "SIYI_EXIT_BUSY",
                null,
                false
            ));
            break;
        }
      });
      return true;
    }

    @JavascriptInterface public boolean returnHome(String id){
      if(!SiyiHomeExit.validId(id))return false;
      runOnUiThread(()->{
        if(web==null)return;
        // A repeated call for an id that is already navigating gets the same success reply again.
        if(homeExit.navigating(id)){
          sessionReply("onSiyiReturnHome",id,homeResult(
              true,
              null,
              homeExit.outcome(),
              homeExit.alreadyClosed()
          ));
          return;
        }
        // beginReturn refuses until control has been released, so returning home without a release
        // gives SIYI_CONTROL_RELEASE_REQUIRED.
        if(!homeExit.beginReturn(id)){
          sessionReply("onSiyiReturnHome",id,homeResult(
              false,
              "SIYI_CONTROL_RELEASE_REQUIRED",
              null,
              false
          ));
          return;
        }
        try{
          startActivity(new Intent(MainActivity.this,SiyiEntryActivity.class));
          sessionReply("onSiyiReturnHome",id,homeResult(
              true,
              null,
              homeExit.outcome(),
              homeExit.alreadyClosed()
          ));
          // The reply is queued while web is still alive, and then the activity finishes.
          finish();
        }catch(ActivityNotFoundException|SecurityException e){
          // navigationFailed is called so homeExit leaves the navigating stage before the failure
          // is reported.
          homeExit.navigationFailed(id);
          sessionReply("onSiyiReturnHome",id,homeResult(
              false,
              "SIYI_HOME_OPEN_FAILED",
              homeExit.outcome(),
              homeExit.alreadyClosed()
          ));
        }
      });
      return true;
    }
  }

  private final class ExportBridge extends SiyiRecordExportBridge {
    ExportBridge(){
      // Export status updates are routed to exportStatus, which quotes both strings into the page
      // callback.
      super(MainActivity.this,(status,identifier)->exportStatus(status,identifier));
    }

    @JavascriptInterface public void setFullscreen(boolean value){
      runOnUiThread(()->applyFullscreen(value));
    }
  }

  private void exportStatus(String status,String identifier){
    if(web!=null)web.evaluateJavascript("window.onWaterSortExport&&"+
        "window.onWaterSortExport("+JSONObject.quote(status)+","+
        JSONObject.quote(identifier)+")",null);
  }

  /**
   * On API 30 and later the insets controller hides or shows the system bars, with swipe revealing
   * them briefly; older versions use the immersive sticky UI flags. The page is then told the new
   * state.
   */
  private void applyFullscreen(boolean value){
    fullscreen=value;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
      WindowInsetsController controller=getWindow().getInsetsController();
      if(controller!=null){
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if(value)controller.hide(WindowInsets.Type.systemBars());
        else controller.show(WindowInsets.Type.systemBars());
      }
    }else getWindow().getDecorView().setSystemUiVisibility(value?
        View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:0);
    if(web!=null)web.evaluateJavascript("window.onWaterSortFullscreen&&"+
        "window.onWaterSortFullscreen("+value+")",null);
  }

  /**
   * super is not called, so back never finishes the activity directly: it leaves fullscreen or
   * asks the page to handle exiting.
   */
  @Override public void onBackPressed(){
    if(fullscreen)applyFullscreen(false);
    else if(web!=null)web.evaluateJavascript("window.onSiyiExitRequested&&"+
        "window.onSiyiExitRequested()",null);
  }

  @Override protected void onActivityResult(int request,int result,Intent data){
    super.onActivityResult(request,result,data);
    // Passes activity results to the export bridge, which matches its own request codes.
    if(recordExport!=null)recordExport.onActivityResult(request,result,data);
  }

  /**
   * BLE foreground is turned off and the page is notified before the WebView pauses, so the script
   * still runs.
   */
  @Override protected void onPause(){
    if(ble!=null)ble.foreground(false);
    if(web!=null){
      web.evaluateJavascript("window.onWaterSortPause&&window.onWaterSortPause()",null);
      web.onPause();
    }
    super.onPause();
  }

  @Override protected void onResume(){
    super.onResume();
    if(web!=null)web.onResume();
    if(ble!=null)ble.foreground(true);
  }

  @Override protected void onDestroy(){
    if(localZip!=null)localZip.close();
    // Archive closing runs on a background thread so that onDestroy does not block on it.
    if(archive!=null)CompletableFuture.runAsync(archive::close);
    if(recordExport!=null)recordExport.close();
    if(ble!=null)ble.destroy();
    if(web!=null){
      // Interfaces are removed before destroy. The LAN bridge and profiles close only after the
      // WebView is gone, so no page call can reach them afterwards.
      web.removeJavascriptInterface("WaterSortDevice");
      web.removeJavascriptInterface("WaterSortAndroid");
      web.removeJavascriptInterface("WaterSortSession");
      web.destroy();
      web=null;
    }
    if(lan!=null)lan.close();
    if(profiles!=null)profiles.close();
    super.onDestroy();
  }
}
