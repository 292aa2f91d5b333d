package com.garviren.aliyunoss;

public final class R {

  private R() {}

}
