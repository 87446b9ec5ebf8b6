package app.tracking;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    /**
     * Starts Italian speech recognition, whose result QuizActivity.onActivityResult reads under
     * request code 30464; without the microphone permission it asks for it under requestCode
     * instead, and the user taps again once it is granted.
     */
    public static void requestMicrophone(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
        try {
            activity.startActivityForResult(intent, 30464);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Распознавание речи на этом устройстве недоступно", Toast.LENGTH_LONG).show();
        }
    }
}
