/*
 * Keeps one process-wide list of RestartInfo entries in a static copy-on-write list, reached
 * through a lazily created instance or through static helpers. An empty list means the restart is
 * OK, and the code and description queries read the entry added most recently. setRestartError
 * appends an entry, and clearRestartStatus empties the same list.
 */
package com.prinetix.common.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestartStatus {

  /**
   * Static, so every caller shares this one list. Copy-on-write lets readers iterate while another
   * thread appends.
   */
  private static final CopyOnWriteArrayList<RestartInfo> restartStatus = new CopyOnWriteArrayList<>();

  private RestartStatus(){}

  public static RestartStatus getInstance(){
    return Singleton.instance;
  }

  /**
   * The holder class is initialised on the first getInstance call, which creates the instance
   * then. Its throwing constructor blocks instantiation of the holder itself.
   */
  private static final class Singleton{

    private Singleton(){
      throw new IllegalStateException(getClass().getName());
    }

    private static final RestartStatus instance = new RestartStatus();
  }

  List<RestartInfo> getRestartStatusList(){
    return restartStatus;
  }

  RestartStatus setRestartStatus(RestartInfo value){
    restartStatus.add(value);

    return this;
  }

  public static boolean isRestartOk(){
    return getInstance().getRestartStatusList().isEmpty();
  }

  public static List<RestartInfo> getRestartStatus() {
    return getInstance().getRestartStatusList();
  }

  /**
   * Returns the code of the last entry, or 0 when the list is empty.
   */
  public static int getRestartStatusCode(){
    var size = restartStatus.size();

    if (size > 0){
      return getInstance().getRestartStatusList().get(restartStatus.size()-1).getRestartStatusCode();
    }

    return 0;
  }

  public static String getRestartStatusDesc(){
    int size = restartStatus.size();

    if (size > 0){
      return getInstance().getRestartStatusList().get(restartStatus.size()-1).getRestartStatusDescription();
    }

    return "";
  }

  public static void clearRestartStatus(){
    // This works because getRestartStatus returns the shared field itself, so isRestartOk is true
    // afterwards.
    getRestartStatus().clear();
  }

  public static void setRestartError(RestartInfo restartInfo){
    getInstance().setRestartStatus(restartInfo);
  }

}
