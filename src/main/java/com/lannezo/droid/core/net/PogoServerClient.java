package com.lannezo.droid.core.net;

import android.content.Context;

/**
 * Client para conexão com o Servidor Pogo
 *
 */
public class PogoServerClient {

  private static PogoServerClient pogoServerClient;

  /**
   * Construtor privado
   */
  private PogoServerClient() {
  }

  /**
   * Retorna instancia de conexão com o servidor Pogo
   * @return PogoServerClient
   */
  public static synchronized PogoServerClient getInstance() {
    if (pogoServerClient == null) {
      pogoServerClient = new PogoServerClient();
    }

    return pogoServerClient;
  }

  /**
   * Executa conexão de modo assíncrono
   * @param context
   * @param pogoRequest
   * @param pogoConnectionListener
   */
  public void executeAsync(Context context, PogoServletRequest pogoRequest, IPogoServerConnectionListener pogoConnectionListener) {
    PogoServerConnectionTask pogoConnectionTask = new PogoServerConnectionTask(context, pogoConnectionListener);
    pogoConnectionTask.executeAsync(pogoRequest);
  }

  /**
   * Executa conexão de modo sincrono.
   * @param context
   * @param pogoRequest
   * @param pogoConnectionListener
   * @return
   * @throws Exception
   */
  public PogoServletResponse executeSync(Context context, PogoServletRequest pogoRequest, IPogoServerConnectionListener pogoConnectionListener) throws Exception {
    PogoServerConnectionTask pogoConnectionTask = new PogoServerConnectionTask(context, pogoConnectionListener);

    PogoServletResponse responsePogoServletResponse = pogoConnectionTask.executeSync(pogoRequest);

    if (pogoConnectionTask.getException() != null) {
      throw pogoConnectionTask.getException();
    }

    return responsePogoServletResponse;
  }
}
