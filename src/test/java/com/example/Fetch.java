package com.example;

/** Fixture: an app class that makes network calls. */
public class Fetch {

  /**
   * A subtype of Call, so its calls match through extendsType rather than an exact owner.
   */
  interface AppCall extends okhttp3.Call {}

  int run(java.net.URL url, AppCall call) throws Exception {
    url.openConnection();
    url.openStream();
    url.getContent();
    call.execute();
    call.enqueue(null);
    // String.length is not wrapped, so this call must stay unchanged.
    return "".length();
  }
}
