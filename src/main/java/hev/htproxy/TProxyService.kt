/*
 * Declares native functions that start, stop, check and read statistics from a service.
 */
package hev.htproxy

object TProxyService {

    external fun TProxyStartService(configPath: String, fd: Int): Boolean

    external fun TProxyStopService(): Boolean

    external fun TProxyIsRunning(): Boolean

    external fun TProxyGetStats(): LongArray?

}
