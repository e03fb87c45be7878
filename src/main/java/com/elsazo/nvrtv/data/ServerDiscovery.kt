/*
 * Finds gateways on the local network. candidates builds the host list from the subnet property or
 * the machine's site-local IPv4 addresses. scan then probes every host's health endpoint
 * concurrently, reporting progress and keeping the hosts that answer.
 */
package com.elsazo.nvrtv.data

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 局域网自动发现：本机每个在用的内网 IPv4 网段（/24）里逐台探测网关端口的 /api/health，
 * 通过即算 NVR。系统属性 [SUBNETS_PROPERTY]（如 "127.0.0.0/24"，逗号分隔）可替代本机网段。
 */
object ServerDiscovery {
    const val SUBNETS_PROPERTY = "nvrtv.discovery.subnets"
    private const val PARALLEL = 32
    private const val PROBE_TIMEOUT_SEC = 1L

    /** 并行探测，每结束一台报告一次 done/total；返回按地址排序的主机。 */
    suspend fun scan(onProgress: (done: Int, total: Int) -> Unit): List<String> {
        val hosts = candidates()
        val done = AtomicInteger()
        // One coroutine starts per host, but the semaphore lets at most PARALLEL probes run at
        // once.
        val gate = Semaphore(PARALLEL)
        onProgress(0, hosts.size)
        val found = coroutineScope {
            hosts.map { host ->
                async {
                    gate.withPermit {
                        val api = NvrApi().apply { server = ServerAddress.ServerConfig(host, ServerAddress.DEFAULT_GATEWAY_PORT) }
                        // Any failure, a timeout included, counts only as no gateway at that host.
                        val ok = runCatching { api.health(PROBE_TIMEOUT_SEC) }.isSuccess
                        onProgress(done.incrementAndGet(), hosts.size)
                        host.takeIf { ok }
                    }
                }
            }.awaitAll()
        }
        // awaitAll keeps candidate order, so results come out by prefix and then by host number.
        return found.filterNotNull()
    }

    private fun candidates(): List<String> {
        val subnets = System.getProperty(SUBNETS_PROPERTY)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filter { it is Inet4Address && it.isSiteLocalAddress }
                .map { it.hostAddress.orEmpty() }
        // Only the first three octets count: "a.b.c.0/24" and an interface address "a.b.c.d" both
        // give prefix a.b.c. That prefix expands to hosts a.b.c.1 through a.b.c.254, and a
        // duplicate prefix is scanned once.
        return subnets.map { it.substringBefore('/').substringBeforeLast('.') }.distinct()
            .flatMap { prefix -> (1..254).map { "$prefix.$it" } }
    }
}
