// Stand-in for the Flutter engine's FlutterActivity (the engine is not here): an Activity that creates a
// FlutterEngine in onCreate and hands it to configureFlutterEngine before onCreate returns.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Empty here, unlike Flutter's, which registers the app's generated plugins by default.
   */
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
  }

  @Nullable
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @NonNull
  public Context getContext() {
    return this;
  }
}
