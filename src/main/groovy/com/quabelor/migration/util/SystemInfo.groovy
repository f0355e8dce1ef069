/*
 * Collects OS, JVM, memory and host IP details once at construction into a read-only map. The IP
 * comes from a static lookup. It prefers the local host address, then scans network interfaces for
 * an IPv4 address, and falls back to loopback when nothing else is found or lookups throw.
 */
package com.quabelor.migration.util

import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * System properties and host details, collected once into an immutable map
 */
class SystemInfo {
    public static final String LOOPBACK_ADDRESS = "127.0.0.1"
    public final Map<String, Object> info

    SystemInfo() {
        def runtime = Runtime.getRuntime()

        Map values = [
                osArch: System.getProperties()['os.arch'],
                osName: System.getProperties()['os.name'],
                osVersion: System.getProperties()['os.version'],
                availableProcessors: runtime.availableProcessors(),
                maxMemory: runtime.maxMemory(),
                totalMemory: runtime.totalMemory(),
                freeMemory: runtime.freeMemory(),
                javaVersion: System.getProperties()['java.version'],
                javaHome: System.getProperties()['java.home'],
                ipAddress: getLocalHostIP()
        ]

        // Memory figures are snapshots from construction time and are never refreshed, and
        // asImmutable makes any write to the map throw.
        info = values.asImmutable()
    }
    /**
     * Get the non-loopback local IP address of this machine.
     *
     * @return the local ip address
     */
    static String getLocalHostIP(){
        String result = LOOPBACK_ADDRESS
        try {
            InetAddress inetAddress = InetAddress.getLocalHost()
            result =  inetAddress.getHostAddress()
        } catch (Exception uhe){
            // do nothing -- leaving the default "loopback" address
        }

        // The interface scan runs only when getLocalHost gave exactly the loopback string; any
        // other address it returned is kept as is.
        if(result.equals(LOOPBACK_ADDRESS)) try {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                for (Enumeration<InetAddress> addresses = networkInterfaces.nextElement().getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress inetAddress = addresses.nextElement()
                    if (!(inetAddress instanceof Inet6Address) && !inetAddress.getHostAddress().equals(LOOPBACK_ADDRESS)) {
                        return inetAddress.getHostAddress()
                    }
                }
            }
        }catch (Exception e){
            // do nothing -- leaving the default "loopback" address
        }

        return result
    }
}
