package br.com.belrarix.bombash;

import android.util.Log;

import app.dalranex.ActionRunnable;
import app.dalranex.AssetPrefetchTask;
import app.dalranex.GameScriptBuilder;
import app.dalranex.MainActivityTask;
import app.dalranex.PanelClient;
import app.dalranex.ProtectedAssets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class GameStartTask implements Runnable { public final MainActivity activity;

        public GameStartTask(MainActivity owner) { activity = owner; }
        @Override public final void run() { try {
            PanelClient panel = PanelClient.getInstance(activity);
            synchronized (ProtectedAssets.class) { ProtectedAssets.assetsLoaded = false; }
            JSONObject game = panel.openGame();
            if (!game.optBoolean("allowed") || !LicenseState.isLicenseValid()) throw new IllegalStateException(game.optString("reason", "Jogo bloqueado."));
            NativeAim.initialize(activity);
            String roomScript = ProtectedAssets.readAsset(activity, "room-fix.js"); String coreScript = ProtectedAssets.readAsset(activity, "core.js"); String assistScript = ProtectedAssets.readAsset(activity, "slice-assist.js"); String integration = ProtectedAssets.readAsset(activity, "integration.js");
            // The scripts are read; wipe the asset key and mark the assets as loaded
            synchronized (ProtectedAssets.class) { byte[] key = ProtectedAssets.assetKey; if (key != null) Arrays.fill(key, (byte) 0); ProtectedAssets.assetKey = null; ProtectedAssets.assetsLoaded = true; }
            JSONObject manifest = panel.getManifest(); JSONObject files = manifest.getJSONObject("files"); ConcurrentHashMap<String, byte[]> verified = new ConcurrentHashMap<>(); ExecutorService downloads = Executors.newFixedThreadPool(6); List<Future<?>> pending = new ArrayList<>(); AtomicLong downloadedBytes = new AtomicLong();
            Iterator<String> keys = files.keys();
            try {
                while (keys.hasNext()) pending.add(downloads.submit(new AssetPrefetchTask(keys.next(), manifest, downloadedBytes, verified)));
                for (Future<?> task : pending) task.get(60, TimeUnit.SECONDS);
            } finally { downloads.shutdownNow(); }
            String androidClient = new String(verified.get("/android"), StandardCharsets.UTF_8); String gameEntryPath = "/assets/" + ProtectedAssets.extractUnique(androidClient, "src=[\"'](/?assets/index-[\\w-]+\\.js)[\"']", 1, "arquivo principal").replaceFirst("^/?assets/", ""); byte[] entryBytes = verified.get(gameEntryPath); if (entryBytes == null) throw new IllegalStateException("Módulo principal não aprovado."); GameScriptBuilder entryScript = new GameScriptBuilder(gameEntryPath, new String(entryBytes, StandardCharsets.UTF_8), activity.scriptOptions);
            JSONObject recheck = panel.openGame(); if (!recheck.optBoolean("allowed") || !manifest.toString().equals(panel.getManifest().toString())) throw new IllegalStateException("Referência alterada durante a verificação.");
            activity.runOnUiThread(new MainActivityTask(activity, roomScript + "\n" + coreScript + "\n" + assistScript + "\n" + integration, manifest, verified, entryScript, 1));
        } catch (Exception error) { Log.e("BelraRixBomBash", "Game startup failed", error); LicenseState.clearLicense(); activity.runOnUiThread(new ActionRunnable(activity, 1)); } }

    }
