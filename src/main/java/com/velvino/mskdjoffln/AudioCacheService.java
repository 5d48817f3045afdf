/*
 * Keeps an in-memory map of cached audio items for one "current" cache file and drives four helper
 * services: AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater. Requests go
 * out as service intents, and replies come back as local broadcasts to four inner receivers. Those
 * receivers update currentMap and re-announce results as AudioCache.broadcast.* events. The fields
 * loadingFileName, savingFileName and queuedFileName track which load or save is in flight, so
 * stale replies are dropped. lastChangeTime against lastSaveTime decides whether a save is due,
 * and pendingDownloads with foregroundCount decide when the foreground notification can be
 * removed. Maps are also kept by file name in a static table shared by all instances. onCreate
 * must run before any broadcast is sent, because it sets broadcastManager.
 */
package com.velvino.mskdjoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvino.mskdjoffln.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListenerHolder, so bound clients can push progress and status updates;
 * each one goes to whatever map is current at that moment.
 */
public class AudioCacheService extends Service implements CacheStatusListenerHolder {

  /**
   * Capacity given to every AudioCacheMap this service creates: in the constructor, in onCreate
   * and in switchCache.
   */
  static int getDefaultCacheSize(){
    return 1024;
  }

  /**
   * Raised once per foreground request and lowered by finishForegroundOperation; the notification
   * is removed only when it falls to zero.
   */
  private int foregroundCount;

  /**
   * Each call re-posts the same notification id, so one notification stays on screen no matter how
   * many downloads hold the count.
   */
  private void startForegroundNotification(final Notification notification){
    foregroundCount++;
    startForeground(R.id.audio_download_notification,notification);
  }

  /**
   * Shared by the loader and saver receivers to report a cancelled load or save of the named cache
   * file.
   */
  final void broadcastCancelled(final String filename){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Maps by cache file name, shared by every instance. The table is created on the first
   * registerCache call, so findCache returns null until then. ConcurrentHashMap rejects null keys
   * and values, which registerCache prevents by checking both.
   */
  private static Map<String,AudioCacheMap>caches;


  //merges the loaded cache into the current one, then deletes its file
  private boolean mergeAndDelete(String updatedFile){
    // Only a loaded file other than the current one is merged. An empty name, or the current
    // file's name, returns false, and the LOADED handler then broadcasts nothing.
    if(updatedFile!=null && updatedFile.length()>0 && !updatedFile.equals(currentFileName)){
      //merge caches
      AudioCacheMap loadedMap=findCache(updatedFile);
      // The loader must already have registered a map under updatedFile; without one, nothing is
      // merged, deleted or marked.
      if(loadedMap!=null){
        if(loadedMap!=null){
          // Rewiring both listeners makes deletions and status changes in the loaded map reach
          // this service's broadcasts.
          loadedMap.mapListener=mapListener;
          loadedMap.statusListener=statusListener;
          // Entries from the map in use so far are merged into the loaded map before it replaces
          // currentMap, so items added before the load arrived are kept.
          if(loadedMap!=currentMap && currentMap!=null) loadedMap.mergeFrom(currentMap);
          // The merged map is registered under currentFileName, so the contents of the other file
          // now belong to the current file.
          currentMap=loadedMap;
          registerCache(currentFileName,currentMap);
        }
        //delete cache
        File f=getFileStreamPath(updatedFile);
        // Deleting the other file runs through FileDeleter with an empty callback; a failed delete
        // is not reported.
        final String p=f.getAbsolutePath();
        if(f.exists()){
          new FileDeleter(new FileDeleter.DeleteCallback(){
            @Override
            public void onResult(boolean success){

            }
          }).execute(p);
        }
        //mark this file as non-existing
        markNotFound(this,updatedFile);
        // Dropping the entry makes findCache(updatedFile) return null later. Together with
        // markNotFound, this stops requestLoad from asking for this file again.
        if(updatedFile!=null && updatedFile.length()>0 && caches!=null){
          caches.remove(updatedFile);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Registers the map under filename, or removes that entry when map is null. An empty or null
   * filename does nothing.
   */
  public static void registerCache(final String filename,final AudioCacheMap map){
    if(filename!=null && filename.length()>0){
      if(caches == null) caches=new ConcurrentHashMap<>();
      if(caches!=null){
        if(map!=null) caches.put(filename,map);
        else caches.remove(filename);
      }
    }
  }

  public static AudioCacheMap findCache(String filename){
    // Returns null for an empty name or before any map was registered, never throws.
    return (filename!=null && filename.length()>0 && caches!=null)?caches.get(filename):null;
  }


  /**
   * Writes the flag "notfound_"+filename into the private preferences file "AudioCacheService";
   * requestLoad reads the same key and skips such files. apply() writes to disk asynchronously.
   */
  private static void markNotFound(final Context context,final String filename){
    if(filename!=null && filename.length()>0){
      final SharedPreferences p=context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
      if(p!=null){
        final SharedPreferences.Editor e=p.edit();
        if(e!=null){
          e.putBoolean("notfound_"+filename,true);
          e.apply();
        }
      }
    }
  }


  /**
   * An empty value means no file has been chosen yet; setCurrentFile then merges the existing map
   * into the first file it switches to.
   */
  private String currentFileName="";
  private AudioCacheMap currentMap;
  /**
   * Set only when a SAVED reply arrives for the current file; hasPendingChanges compares it with
   * lastChangeTime.
   */
  private long lastSaveTime;
  /**
   * Bumped by every status change through statusListener and by successful loads, so a later save
   * is due.
   */
  private long lastChangeTime;
  /**
   * A file whose load waits for the running save to end; each saver reply starts it and clears it.
   */
  private String queuedFileName="";

  /**
   * Turns the map's delete results into a DELETED broadcast or an error broadcast carrying the
   * failing path.
   */
  private AudioCacheMap.MapListener mapListener=new AudioCacheMap.MapListener(){
    @Override
    public final void onFileDeleted(final String filename,final String path,final boolean success){
      if(success){
        AudioCacheService.this.broadcastDeleted(filename,path);
      }else{
        AudioCacheService.this.broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
      }
    }
  };

  public AudioCacheService(){
    super();
    //создаем карту кэша
    currentMap=new AudioCacheMap(getDefaultCacheSize(),mapListener);
  }

  /**
   * Handles loader replies. Replies with the MERGE_AND_DELETE extra come from requestLoad and are
   * merged into the current map; the others belong to a switch of the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context,final Intent intent){
      final String action=intent.getAction();
      if("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.LOADED".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        if(filename!=null && filename.length()>0){
          // Merge replies are not compared with loadingFileName, because requestLoad starts the
          // loader without tracking it.
          if(intent.getBooleanExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE",false)){
            if(mergeAndDelete(filename)){
              lastChangeTime=System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }else{
            //merge flag not used
            if(filename.equals(currentFileName)){
              // Picks up the map the loader registered and merges the current one into it. If none
              // was registered, switchCache makes a new map, and its startLoader call is skipped
              // while loadingFileName still equals this name.
              switchCache(filename,true);
              if(filename.equals(queuedFileName)) queuedFileName="";
              lastChangeTime=System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName="";
            }
          }


        }
      }else if("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        if(intent.getBooleanExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE",false)){
          // Remembers that the other file is missing, so requestLoad will not start a loader for
          // it again.
          AudioCacheService.markNotFound(AudioCacheService.this,filename);
        }else{
          // Only the load this service is tracking reports an error; replies for a superseded load
          // are dropped.
          if(filename!=null && filename.equals(loadingFileName)){
            broadcastError();
            loadingFileName="";
          }
        }
      }else if("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        // A cancel for anything but the tracked load is ignored, so loadingFileName keeps guarding
        // the newer request.
        if(filename!=null && filename.equals(loadingFileName)){
          broadcastCancelled(filename);
          loadingFileName="";
        }
      }else if("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.ERROR".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        if(intent.getBooleanExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE",false)){

        }else{
          // Same rule as FILE_NOT_FOUND: errors count only for the tracked load.
          if(filename!=null && filename.equals(loadingFileName)){
            broadcastError();
            loadingFileName="";
          }
        }

      }
    }
  }

  /**
   * When no map is registered under newFilename, a fresh empty map is created, registered and
   * filled by the loader later. Otherwise the registered map is reused, and the old current map is
   * merged into it when mergeOld is set and it is a different object. currentFileName changes only
   * at the end.
   */
  private void switchCache(final String newFilename,boolean mergeOld){
    final AudioCacheMap changeMap=findCache(newFilename);
    if(changeMap==null){
      currentMap=new AudioCacheMap(getDefaultCacheSize(),mapListener);
      currentMap.statusListener=statusListener;
      registerCache(newFilename,currentMap);
      startLoader(newFilename);
    }else{
        changeMap.mapListener=mapListener;
        changeMap.statusListener=statusListener;
        //using precached data
        if(mergeOld && currentMap!=null && changeMap!=currentMap){
          changeMap.mergeFrom(currentMap);
        }
        currentMap=changeMap;

    }


    // Updated after the map swap, so replies matched against currentFileName refer to the map now
    // in use.
    currentFileName=newFilename;
  }


  private void saveCurrentCache(){

    // Example: lastChangeTime 500 and lastSaveTime 400 start a save; equal values, including both
    // still 0 on a fresh service, start nothing.
    if(hasPendingChanges()){
      startSaver(currentFileName,currentMap);
    }

  }



  /**
   * Handles saver replies. Only the save named in savingFileName is answered; every outcome clears
   * it and then starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context,final Intent intent){
      final String action=intent.getAction();
      if("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.SAVED".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        // Replies for a save that is no longer tracked are dropped, so a late reply cannot clear a
        // newer save's marker.
        if(filename!=null && filename.equals(savingFileName)){
          // Only a SAVED reply for the current file advances lastSaveTime. On cancel or error the
          // changes stay pending and are saved again at the next finishForegroundOperation or
          // onDestroy.
          if(filename.equals(currentFileName)) lastSaveTime=System.currentTimeMillis();
          final Intent savedIntent=new Intent();
          savedIntent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",filename);
          broadcastManager.sendBroadcast(savedIntent);
          // Cleared before the queued load starts, so the next startSaver call for any file is
          // accepted.
          savingFileName="";

          // A queued load waits until the running save has replied, whatever the result.
          if(queuedFileName!=null && queuedFileName.length()>0){
            startLoader(queuedFileName);
            queuedFileName="";
          }
        }

      }else if("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        if(filename!=null && filename.equals(savingFileName)){
          //must immediately start loader from queue
          AudioCacheService.this.broadcastCancelled(filename);
          savingFileName="";

          if(queuedFileName!=null && queuedFileName.length()>0){
            startLoader(queuedFileName);
            queuedFileName="";
          }
        }
      }else if("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.ERROR".equals(action)){
        final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        if(filename!=null && filename.equals(savingFileName)){
          //must immediately start loader from queue
          AudioCacheService.this.broadcastError();
          savingFileName="";

          if(queuedFileName!=null && queuedFileName.length()>0){
            startLoader(queuedFileName);
            queuedFileName="";
          }
        }
      }
    }
  }


  /**
   * Handles downloader replies for every cache file. The AUDIO_CACHE_FILENAME extra, set by
   * download, says which cache file started the download.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(final Context context,final Intent intent){
      final String action=intent.getAction();

      final String cacheFile=intent.getStringExtra("com.velvino.mskdjoffln.extra.AUDIO_CACHE_FILENAME");
      // An event for another cache file still updates the current map when that map holds the URI.
      // Otherwise it is ignored here, but a cancel or error still releases a tracked download.
      final boolean isCurrent=cacheFile!=null && cacheFile.equals(currentFileName);

      if("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)){
        final String fromUri=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0){
          // For the current file the URI is taken as present; for another file it counts only when
          // the current map also holds the URI.
          final boolean isCached=isCurrent?true:currentMap.contains(fromUri);
          if(isCached){

            final String toPath=intent.getStringExtra("com.velvino.mskdjoffln.extra.TO_PATH");
            currentMap.setStatus(fromUri,Status.DOWNLOADING);

            // The URI is added to a set, so repeating it is harmless; it also marks URIs from
            // other files as pending, which is later balanced against the clamped foregroundCount.
            trackDownload(fromUri);

            final Intent downloadingIntent=new Intent();
            downloadingIntent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
            downloadingIntent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH",toPath);
            broadcastManager.sendBroadcast(downloadingIntent);

          }
        }
      }

      // The actions are exclusive, so this separate if never runs together with the DOWNLOADING
      // branch above.
      if("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)){
        final String fromUri=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0){

          final boolean isCached=isCurrent?true:currentMap.contains(fromUri);
          if(isCached){
            final String toPath=intent.getStringExtra("com.velvino.mskdjoffln.extra.TO_PATH");
            // The downloaded flag and the status are both set; the status change also bumps
            // lastChangeTime through statusListener.
            currentMap.setDownloaded(fromUri,true);
            currentMap.setStatus(fromUri,Status.DOWNLOADED);

            if(intent.getBooleanExtra("com.velvino.mskdjoffln.extra.AUTOPLAY",false)){
              final PendingIntent autoplayIntent=intent.getParcelableExtra("com.velvino.mskdjoffln.extra.AUTOPLAY_INTENT");
              if(autoplayIntent!=null){
                try{
                  // A PendingIntent cancelled by its owner is skipped without error.
                  autoplayIntent.send();
                }catch(PendingIntent.CanceledException ignore){}
              }
            }

            // busy must be read before removePendingDownload, which would make isPending false and
            // skip the matching finishForegroundOperation.
            boolean busy=isCurrent || isPending(fromUri);
            removePendingDownload(fromUri);

            broadcastDownloaded(fromUri,toPath);
            // Lowers the foreground count for this download. When it reaches zero the current
            // cache is saved and the notification removed.
            if(busy) finishForegroundOperation();
          }

          //не текущий файл! Пошлем событие чтобы обновить другую карту также
          if(!isCurrent){
            final String toPath=intent.getStringExtra("com.velvino.mskdjoffln.extra.TO_PATH");
            if(cacheFile!=null && !cacheFile.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()){

              final Intent updaterIntent=new Intent("com.velvino.mskdjoffln.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
              if(intent!=null){
                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied, so
                // the updater's reply can still trigger autoplay.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.velvino.mskdjoffln.extra.AUDIO_CACHE_FILENAME",cacheFile);
              updaterIntent.putExtra("com.velvino.mskdjoffln.extra.KEY",fromUri);
              updaterIntent.putExtra("com.velvino.mskdjoffln.extra.PATH",toPath);

              // Started as a foreground service, as is needed to start one from the background on
              // newer Android versions.
              ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);

            }
          }

        }

      }else if("com.velvino.mskdjoffln.FileDownloader.broadcast.PROGRESS".equals(action)){

        final String fromUri=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0){

          final boolean isCached=isCurrent?true:currentMap.contains(fromUri);
          if(isCached){
            final long progress=intent.getLongExtra("com.velvino.mskdjoffln.extra.PROGRESS_BYTES",0);
            final long size=intent.getLongExtra("com.velvino.mskdjoffln.extra.TOTAL_BYTES",0);
            final String toPath=intent.getStringExtra("com.velvino.mskdjoffln.extra.TO_PATH");
            // The notification text is the last path segment, for example "/data/cache/song.mp3"
            // gives "song.mp3".
            String filename = toPath != null ? AudioCacheService.getFileName(toPath) : "";

            final Notification notification=getNotificationBuilder().setContentText(filename).setProgress((int)size,(int)progress,false).build();
            // Posted under the same id as the foreground notification, so it updates that
            // notification in place.
            notificationManager.notify(R.id.audio_download_notification,notification);
          }
        }

      }else if("com.velvino.mskdjoffln.FileDownloader.broadcast.CANCELLED".equals(action)){
        final String fromUri=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0){
          final boolean isCached=isCurrent?true:currentMap.contains(fromUri);
          if(isCached){
            // The status is set only when the URI is in the current map, but a tracked download is
            // released in every case.
            currentMap.setStatus(fromUri,Status.CANCELLED);
          }
          boolean busy=isCurrent || isPending(fromUri);
          removePendingDownload(fromUri);
          if(busy) finishForegroundOperation();
        }

      }else if("com.velvino.mskdjoffln.FileDownloader.broadcast.ERROR".equals(action)){
        final String fromUri=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0){
          final boolean isCached=isCurrent?true:currentMap.contains(fromUri);
          if(isCached){
            currentMap.setStatus(fromUri,Status.ERROR);
            final String errorMessage=intent.getStringExtra("com.velvino.mskdjoffln.extra.ERROR_MESSAGE");
            if(errorMessage!=null && errorMessage.length()>0){
              final Intent errorIntent=new Intent();
              errorIntent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The downloader's message is sent under ERROR_MESSAGE, as broadcastErrorMessage does.
              errorIntent.putExtra("com.velvino.mskdjoffln.extra.ERROR_MESSAGE",errorMessage);
              broadcastManager.sendBroadcast(errorIntent);
            }else{
              broadcastError();
            }
          }
          boolean busy=isCurrent || isPending(fromUri);
          removePendingDownload(fromUri);
          if(busy) finishForegroundOperation();
        }
      }

    }

  }

  /**
   * Handles replies from AudioCacheUpdater, started in the DOWNLOADED branch for other cache
   * files. A tracked key releases its foreground hold; an untracked one only broadcasts DOWNLOADED
   * on SAVED.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context,Intent intent){
      final String action=intent.getAction();

      if("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)){
        final String key=intent.getStringExtra("com.velvino.mskdjoffln.extra.KEY");
        if(key!=null && key.length()>0){
          final String path=intent.getStringExtra("com.velvino.mskdjoffln.extra.PATH");

          if(intent.getBooleanExtra("com.velvino.mskdjoffln.extra.AUTOPLAY",false)){
            final PendingIntent autoplayIntent=intent.getParcelableExtra("com.velvino.mskdjoffln.extra.AUTOPLAY_INTENT");
            if(autoplayIntent!=null){
              try{
                autoplayIntent.send();
              }catch(PendingIntent.CanceledException ignore){}
            }
          }

          // Removal comes before finishForegroundOperation, so the count and the pending set drop
          // together.
          if(isPending(key)){
            removePendingDownload(key);
            broadcastDownloaded(key,path);
            finishForegroundOperation();
          }else{
            broadcastDownloaded(key,path);
          }

        }


      }else if("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
        final String key=intent.getStringExtra("com.velvino.mskdjoffln.extra.KEY");
        if(key!=null && key.length()>0){
          // CANCELLED and ERROR do nothing for untracked keys; no status is changed here.
          if(isPending(key)){
            removePendingDownload(key);
            finishForegroundOperation();
          }
        }


      }else if("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)){
        final String key=intent.getStringExtra("com.velvino.mskdjoffln.extra.KEY");
        if(key!=null && key.length()>0){
          if(isPending(key)){
            removePendingDownload(key);
            finishForegroundOperation();
          }
        }
      }
    }
  }

  /**
   * Name of the cache file being saved and of the one being loaded. Both are set to empty in
   * onCreate and onDestroy, and each is cleared when its reply arrives; startSaver and startLoader
   * refuse to restart the same name.
   */
  private String savingFileName;
  private String loadingFileName;


  /**
   * Every broadcast helper below needs broadcastManager, which is set in onCreate.
   */
  final void broadcastLoaded(final String filename){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(intent);
  }


  final void broadcastDownloaded(final String fromUri,final String toPath){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
    intent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH",toPath);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String fromUri,final String toPath){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
    intent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH",toPath);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(final String fromUri,final String toPath){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
    intent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH",toPath);

    broadcastManager.sendBroadcast(intent);
  }


  final void broadcastError(){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This generic error carries an empty FILE extra and no message.
    intent.putExtra("com.velvino.mskdjoffln.extra.FILE","");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The error variant with a message; FILE holds the cache key or name the error is about.
   */
  final void broadcastErrorMessage(final String filename,final String message){
    final Intent intent=new Intent();
    intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.mskdjoffln.extra.ERROR_MESSAGE",message);
    intent.putExtra("com.velvino.mskdjoffln.extra.FILE",filename);
    broadcastManager.sendBroadcast(intent);
  }

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Package-visible and null until onCreate runs.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * When set, receives each status change after the STATUS_CHANGE broadcast.
   */
  private StatusListener listener;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose download end still owes a finishForegroundOperation call; created on demand and set
   * back to null when emptied.
   */
  private Set<String> pendingDownloads;

  @Override
  public void onCreate(){
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);

    notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
      // The channel id "audio_cache" must match the one used by getNotificationBuilder, or the
      // notification would have no channel on Android 8 and later.
      final NotificationChannel notificationChannel=new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }

    // Replaces the shared AudioCacheMap.EMPTY instance with a real map, so later writes never
    // touch the shared empty map.
    if(currentMap==null || currentMap==AudioCacheMap.EMPTY) currentMap=new AudioCacheMap(getDefaultCacheSize(),mapListener);
    // Set here because status broadcasts need broadcastManager, which exists only from this point
    // on.
    currentMap.statusListener=statusListener;

    // Each receiver is registered only while its field is null; onDestroy clears the fields after
    // unregistering.
    if(downloaderReceiver==null){

      IntentFilter downloaderFilter=new IntentFilter("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.velvino.mskdjoffln.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.velvino.mskdjoffln.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.velvino.mskdjoffln.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);


      downloaderReceiver=new FileDownloaderReceiver();
      if(downloaderReceiver!=null) broadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
    }

    if(saverReceiver==null){

      IntentFilter saverFilter=new IntentFilter("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.velvino.mskdjoffln.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver=new AudioCacheSaverReceiver();
      if(saverReceiver!=null){
        broadcastManager.registerReceiver(saverReceiver,saverFilter);
        // The saver and loader markers start empty, so the first save or load of any name is
        // accepted.
        savingFileName="";
      }
    }

    if(loaderReceiver==null){

      IntentFilter loaderFilter=new IntentFilter("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.velvino.mskdjoffln.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver=new AudioCacheLoaderReceiver();
      if(loaderReceiver!=null){
        broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
        loadingFileName="";
      }
    }

    if(updaterReceiver==null){
      IntentFilter updaterFilter=new IntentFilter("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver=new AudioCacheUpdaterReceiver();
      if(updaterReceiver!=null) broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
    }
  }


  @Override
  public void onDestroy(){
    if(downloaderReceiver!=null){
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver=null;
    }
    if(saverReceiver!=null){
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver=null;
      savingFileName="";
    }
    if(loaderReceiver!=null){
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver=null;
      loadingFileName="";
    }
    if(updaterReceiver!=null){
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver=null;
    }

    // Receivers are already unregistered, so the saver's reply to this last save is not handled by
    // this instance.
    saveCurrentCache();

    // The listeners are cleared so the map, which may stay in the static table, no longer calls
    // into this destroyed service.
    if(currentMap!=null){
      currentMap.statusListener=null;
      currentMap.mapListener=null;
    }
    currentMap=null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory(){
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId){
    // Intents without an action are not expected here; each known action is compared by equals.
    final String action=intent.getAction();
    if(action.equals("com.velvino.mskdjoffln.AudioCache.action.START")){
      //ничего не делаем
    }else if(action.equals("com.velvino.mskdjoffln.AudioCache.action.SAVE_CACHE")){
      String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");

      // A missing FILENAME extra falls back to the current file. If both are empty, startSaver
      // ignores the request.
      if((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0){
        filename=currentFileName;
      }
      boolean onlyIfChanged=intent.getBooleanExtra("com.velvino.mskdjoffln.extra.ONLY_IF_CHANGED",false);
      // Without ONLY_IF_CHANGED the save is forced; with it, the save runs only when
      // lastChangeTime is ahead of lastSaveTime.
      if(!onlyIfChanged || hasPendingChanges()) requestSave(filename);
    }else if(action.equals("com.velvino.mskdjoffln.AudioCache.action.LOAD_CACHE")){
      String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");

      if((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0){
        filename=currentFileName;
      }
      startLoader(filename);
    }else if(action.equals("com.velvino.mskdjoffln.AudioCache.action.SET_ITEM")){
      //ничего не делаем
    }else if(action.equals("com.velvino.mskdjoffln.AudioCache.action.DOWNLOAD")){
      final String filename=intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");

      // OVERWRITE makes download skip the already-cached check and fetch the file again.
      final boolean overwriteCached=intent.getBooleanExtra("com.velvino.mskdjoffln.extra.OVERWRITE",false);
      final boolean autoplay=intent.getBooleanExtra("com.velvino.mskdjoffln.extra.AUTOPLAY",false);
      final PendingIntent pi=intent.getParcelableExtra("com.velvino.mskdjoffln.extra.AUTOPLAY_INTENT");

      download(filename,overwriteCached,autoplay,pi);
    }else if(action.equals("com.velvino.mskdjoffln.AudioCache.action.DELETE")){
      deleteCache(intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI"));
    }

    // START_NOT_STICKY: the system does not recreate the service after killing it unless new start
    // intents are pending.
    return START_NOT_STICKY;
  }

  private void requestSave(final String filename){
    startSaver(filename,currentMap);
  }



  /**
   * Only one load is tracked at a time. Starting another replaces loadingFileName, so later
   * replies for the older file are ignored by the loader receiver.
   */
  final void startLoader(final String newFilename){
    if(newFilename!=null && newFilename.length()>0 && !newFilename.equals(loadingFileName)){
      final Intent intent=new Intent(this,AudioCacheLoader.class);
      intent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",newFilename);
      loadingFileName=newFilename;
      startService(intent);

      // A load started directly also removes the same name from the queue, so it is not loaded
      // twice.
      if(newFilename.equals(queuedFileName)) queuedFileName="";
    }
  }



  /**
   * Returning true makes the system call onRebind when a client binds again.
   */
  @Override
  public boolean onUnbind(Intent intent){
    // All clients have unbound with unbindService()
    return true;
  }

  @Override
  public IBinder onBind(Intent intent){
    // A client is binding to the service with bindService()
    return new LocalBinder<>(this);
  }

  @Override
  public void setProgressStatus(final String filename,final int progress,final Status status){
    // These three methods are no-ops after onDestroy, which sets currentMap to null.
    if(currentMap!=null){
      currentMap.setProgress(filename,progress,status);
    }
  }

  @Override
  public void setProgress(final String filename,final int progress){
    if(currentMap!=null){
      currentMap.setProgress(filename,progress);
    }
  }

  @Override
  public void setStatus(final String filename,final Status status){
    if(currentMap!=null){
      currentMap.setStatus(filename,status);
    }
  }

  /**
   * Receives status changes from the current map. Each change marks the cache as changed,
   * broadcasts STATUS_CHANGE with the status name, then informs listener.
   */
  private StatusListener statusListener=new StatusListener(){
    @Override
    public final void setStatus(final String filename,final Status status){
      // Bumping lastChangeTime here is what makes hasPendingChanges true, and so lets
      // saveCurrentCache and ONLY_IF_CHANGED saves proceed.
      AudioCacheService.this.lastChangeTime=System.currentTimeMillis();

      final Intent intent=new Intent();
      intent.setAction("com.velvino.mskdjoffln.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velvino.mskdjoffln.extra.STATUS",status.name());
      intent.putExtra("com.velvino.mskdjoffln.extra.FILE",filename);

      broadcastManager.sendBroadcast(intent);

      if(listener!=null) listener.setStatus(filename,status);
    }

  };

  /**
   * filename must not be null. The same name does nothing. With no current file yet, the existing
   * map is merged into the new file's map. Otherwise the old map is registered and saved under its
   * name, then the switch happens without merging. If currentMap is null, the switch happens
   * without any save.
   */
  public final void setCurrentFile(final String filename){
    if(filename.length()>0){
      if(currentMap!=null){
        if(filename.equals(currentFileName)) return;

        if((currentFileName==null || currentFileName.length()==0)){
          switchCache(filename,true);
          return;
        }
        registerCache(currentFileName,currentMap);
        // The save is asked for before currentFileName changes, so the saver is given the old
        // file's name and map.
        requestSave(currentFileName);
      }
      switchCache(filename,false);
    }
  }

  public final String getCacheDirectory(){
    return currentMap!=null?currentMap.getDirectory():"";
  }

  final boolean isPending(final String fromUri){
    // A null set means nothing is pending, so this is false.
    return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
  }



  final void removePendingDownload(final String fromUri){
    if(pendingDownloads!=null){
      // Example: with {a, b} pending, removing a leaves {b}; removing b then sets the field to
      // null.
      pendingDownloads.remove(fromUri);
      if(pendingDownloads.isEmpty()) pendingDownloads=null;
    }

  }

  private void finishForegroundOperation(){
    // Example: two downloads give a count of 2; the first end lowers it to 1 and keeps the
    // notification. The second end reaches 0, saves and removes the notification. Extra calls are
    // clamped back to 0.
    if(--foregroundCount <=0){
      foregroundCount=0;
      saveCurrentCache();
      stopForeground(true);
    }
  }

  private boolean hasPendingChanges(){
    // Both times start at 0, so a new service reports no changes until a status change or a merge
    // load happens.
    return lastChangeTime>lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder(){
    // The builder is built once and reused, so setContentText and setProgress calls carry over
    // between notifications until overwritten.
    if(notificationBuilder==null) notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download) .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    return notificationBuilder;
  }

  public final boolean downloadFile(String fromUri){
    // A plain download: no overwrite, no autoplay.
    return download(fromUri,false,false,null);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or its
   * download was started. Returns false with no map, an empty URI or no connectivity; in that case
   * the foreground hold is released at once.
   */
  public final boolean download(String fromUri,boolean overwriteCached,boolean autoplay,PendingIntent pi){

    if(isPending(fromUri)) return true;//downloading already started

    // foregroundCount is raised on every call that gets past the pending check. Only
    // finishForegroundOperation lowers it: at once when no download starts, else when it ends.
    startForegroundNotification(getNotificationBuilder().setContentText("").build());
    if(currentMap!=null && fromUri!=null && fromUri.length()>0){
      // A cached entry whose file is gone falls through and is downloaded again.
      if(!overwriteCached && currentMap.isCached(fromUri)){
        final String cachedPath=currentMap.getCachedPath(fromUri);
        if(new File(cachedPath).exists()){
          currentMap.setStatus(fromUri,Status.READY);
          broadcastAlreadyInCache(fromUri,cachedPath);
          finishForegroundOperation();
          return true;
        }
      }

      if(ConnectivityUtil.isConnected()){
        currentMap.setStatus(fromUri,Status.QUEUED);

        // The cache directory is created before the temp path is made and the downloader starts.
        new File(currentMap.getDirectory()).mkdirs();

        String tempPath = currentMap.createTempPath(fromUri);
        // The temp path is stored in the map before the downloader starts, so getTempPath can
        // already report it.
        currentMap.setTempPath(fromUri,tempPath);

        final Intent intent=new Intent(this,FileDownloader.class);
        intent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
        // The downloader writes to the final cached path of the current map, not to the temp path.
        intent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH",currentMap.getCachedPath(fromUri));
        intent.putExtra("com.velvino.mskdjoffln.extra.ACCEPT_HEADER","audio/*");

        intent.putExtra("com.velvino.mskdjoffln.extra.AUTOPLAY",autoplay);
        // Tags the download with the current cache file. Replies compare this tag with
        // currentFileName to tell current-file events from those of a file switched away from.
        intent.putExtra("com.velvino.mskdjoffln.extra.AUDIO_CACHE_FILENAME",currentFileName);
        intent.putExtra("com.velvino.mskdjoffln.extra.TIMESTAMP",System.currentTimeMillis());
        if(pi!=null) intent.putExtra("com.velvino.mskdjoffln.extra.AUTOPLAY_INTENT",pi);
        intent.putExtra("com.velvino.mskdjoffln.extra.OVERWRITE",false);

        ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
        // Responses with this MIME type are listed as unacceptable for the downloader.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.velvino.mskdjoffln.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

        startService(intent);
        // Tracked after the start, so the download's end calls finishForegroundOperation once for
        // this call's increment.
        trackDownload(fromUri);
        return true;
      }
    }
    finishForegroundOperation();
    return false;
  }

  public final void requestLoad(final String filename){
    // filename must not be null; the empty check inside repeats the outer one.
    if(filename.length()>0){

      boolean notFound=false;

      if(filename.length()>0){
        SharedPreferences p=getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if(p!=null) notFound=p.getBoolean("notfound_"+filename,false);
      }

      // Files marked by markNotFound and the current file are skipped. Otherwise the loader runs
      // with MERGE_AND_DELETE, and its LOADED reply goes to mergeAndDelete.
      if(!notFound){
        if(!filename.equals(currentFileName)){
          final Intent intent=new Intent(this,AudioCacheLoader.class);
          intent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",filename);
          intent.putExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE",true);
          startService(intent);
        }
      }


    }
  }

  public final boolean containsItem(String fromUri){
    // The accessors below return false, an empty string or the empty CacheItem when the service
    // has no map.
    return (currentMap!=null)?currentMap.contains(fromUri):false;
  }

  public final boolean isCached(String fromUri){
    return (currentMap!=null)?currentMap.isCached(fromUri):false;
  }

  public final String getCachedPath(String fromUri){
    return (currentMap!=null)?currentMap.getCachedPath(fromUri):"";
  }

  public final String getTempPath(String fromUri){
    return (currentMap!=null)?currentMap.getTempPath(fromUri):"";
  }

  public final CacheItem getCacheItem(String fromUri){
    return (currentMap!=null)?currentMap.getItem(fromUri):CacheItem.getEmptyItem();
  }

  public final boolean deleteCache(final String fromUri){
    // Needs a current map, a cached URI and connectivity. It returns true once those hold, before
    // the asynchronous delete has finished or even when no path exists.
    if(currentMap!=null && fromUri!=null && fromUri.length() > 0 && ConnectivityUtil.isConnected() && currentMap.isCached(fromUri)){
      final String p=currentMap.getCachedPath(fromUri);
      if(p!=null && p.length()>0){
        File f=new File(p);
        if(f.exists()){
          new FileDeleter(new FileDeleter.DeleteCallback(){
            @Override
            public void onResult(boolean success){
              // Runs after FileDeleter finishes. It uses currentMap at that later moment, which
              // may already be a different map after a file switch.
              if(success){
                currentMap.setDownloaded(fromUri,false);
                currentMap.setStatus(fromUri,Status.READY);
                broadcastDeleted(fromUri,p);
              }else{
                broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,p));
              }
            }
          }).execute(p);
        }else{
          // A file already missing is just marked not downloaded, with no DELETED broadcast.
          currentMap.setDownloaded(fromUri,false);
          currentMap.setStatus(fromUri,Status.READY);
        }
      }
      return true;
    }
    return false;
  }


  public final void markDownloaded(final String fromUri,final boolean downloaded){
    if(currentMap!=null) currentMap.setDownloaded(fromUri,downloaded);
  }

  public final void cancelDownload(final String fromUri){
    if(currentMap!=null && fromUri!=null && fromUri.length()>0){
      final Status s=currentMap.getStatus(fromUri);
      // Only queued or running downloads are cancelled. The downloader's CANCELLED reply then sets
      // the status and releases the foreground hold.
      if(s==Status.QUEUED || s==Status.DOWNLOADING){
        final Intent intent=new Intent("com.velvino.mskdjoffln.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
        intent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI",fromUri);
        intent.putExtra("com.velvino.mskdjoffln.extra.TIMESTAMP",System.currentTimeMillis());
        // Sends the current cache file name along with the URI and a timestamp.
        intent.putExtra("com.velvino.mskdjoffln.extra.AUDIO_CACHE_FILENAME",currentFileName);
        startService(intent);
      }
    }
  }




  private static String getFileName(String filePath){
    if(filePath==null) return "";
    String filename=filePath;
    int separatorIndex=filePath.lastIndexOf('/');
    // A backslash is looked for only when the path has no '/'; "a\b/c" gives "c".
    if(separatorIndex<0) separatorIndex=filePath.lastIndexOf('\\');

    // A path with no separator is returned unchanged.
    if(separatorIndex>=0) filename=filePath.substring(separatorIndex+1);
    return filename;
  }

  private void trackDownload(final String fromUri){
    // ArraySet suits the small number of downloads usually pending at once.
    if(pendingDownloads==null) pendingDownloads=new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  private void startSaver(final String filename,final AudioCacheMap map){
    if(filename!=null && filename.length()>0 && map!=null){

      // A second request for the file already being saved is dropped until the saver replies; a
      // request for another file starts a new save and replaces savingFileName.
      if(!filename.equals(savingFileName)){
        final Intent intent=new Intent(this,AudioCacheSaver.class);

        // Registering first makes the map reachable through findCache under this name while the
        // saver runs.
        registerCache(filename,map);

        intent.putExtra("com.velvino.mskdjoffln.extra.FILENAME",filename);
        savingFileName=filename;
        ContextCompat.startForegroundService(this,intent);
      }

    }
  }


}
