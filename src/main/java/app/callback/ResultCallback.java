/*
 * Declares callbacks reporting an operation's success or failure with its exception.
 */
package app.callback;

public interface ResultCallback {

  void onSuccess();

  void onFailure(Exception e);

}
