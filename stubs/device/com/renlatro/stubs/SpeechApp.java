// Stands in for the device's speech-recognition app here: installed into Robolectric's package
// manager, it delivers what it hears to the activity's recognizer.
package com.renlatro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class SpeechApp {

    public static void install(Context context, String packageName, int versionCode) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionCode = versionCode;
        pm.installPackage(app);
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = packageName;
        pm.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = packageName;
        service.serviceInfo.name = packageName + ".SpeechService";
        pm.addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    /** Hears the words, or silence when they are blank. */
    public static void hear(String words) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        if (words.isBlank()) {
            recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            return;
        }
        // The shadow has no trigger for the beginning of speech.
        Object state = ReflectionHelpers.callInstanceMethod(recognizer, "getState");
        ReflectionHelpers.<RecognitionListener>getField(state, "recognitionListener").onBeginningOfSpeech();
        recognizer.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        // A single candidate is delivered, whatever EXTRA_MAX_RESULTS asks for, with no partial
        // results or sound-level callbacks. A device recognizer can return several ranked
        // candidates.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        recognizer.triggerOnResults(results);
    }
}
