package org.quaterix.tcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for resolving hosts in background.
 */
public class BackgroundHostResolver implements Callable<String> {

    private static final Logger log = LoggerFactory.getLogger(BackgroundHostResolver.class);

    private static final String LOCALHOST = "127.0.0.1";

    /**
     * Map between host and its resolved result.
     */
    private final Map<String, HostResolutionResult> resolvedHost = Collections.synchronizedMap(new HashMap<>());

    /**
     * Map between nonresolved host and time it has been submitted to resolve.
     */
    private final Map<String, Long> toResolve = Collections.synchronizedMap(new HashMap<>());

    private final Object submissionLock = new Object();

    private final AtomicReference<Future<String>> resolvingFuture = new AtomicReference<>();

    private final ScheduledExecutorService executor;
    private final ProxyConfig proxyConfig;

    public BackgroundHostResolver(ScheduledExecutorService executor, ProxyConfig proxyConfig) {
        this.executor = executor;
        this.proxyConfig = proxyConfig;
    }

    @Override
    public String call() {
        // Execute resolving.
        Set<String> hostsToResolve;
        // Snapshot and clear under the lock. Hosts added while this run resolves stay in toResolve
        // and trigger the reschedule below.
        synchronized (submissionLock) {
            hostsToResolve = new HashSet<>(toResolve.keySet());
            toResolve.clear(); // remove hosts from resolving list
        }
        for (String hostToResolve : hostsToResolve) {
            String resolved = resolveHost(hostToResolve);
            if (isValidResolved(resolved)) {
                saveResult(hostToResolve, resolved,
                                TimeUnit.SECONDS.toMillis(proxyConfig.getDnsResultLifetime()));
            } else {
                // Failures are cached with a null IP for the invalid-result lifetime. Until that
                // expires, resolve() returns null without resubmitting the host.
                saveResult(hostToResolve, null,
                                TimeUnit.SECONDS.toMillis(proxyConfig.getDnsInvalidResultLifetime()));
            }
        }
        // Hosts submitted while this run was busy got no task of their own, because
        // submitToResolve saw a running future. They are picked up here.
        synchronized (submissionLock) {
            if (!toResolve.isEmpty()) {
                // Submit task for resolving hosts submitted during resolving of current hosts.
                log.debug("Rescheduling resolving");
                resolvingFuture.set(executor.submit(this));
            }
        }
        return null;
    }

    /**
     * A blank result or the loopback address counts as a failed resolution.
     */
    private boolean isValidResolved(String rawResolved) {
        String resolved = StringUtils.trimToNull(rawResolved);
        return resolved != null && !resolved.equals(LOCALHOST);
    }

    private void saveResult(String host, String ip, long lifetime) {
        resolvedHost.put(host, new HostResolutionResult(ip, System.currentTimeMillis() + lifetime));
    }

    /**
     * Returns null on any failure, so a single bad host cannot abort the batch in call().
     */
    private String resolveHost(String host) {
        try {
            log.trace("Starting resolving host {}...", host);
            String result = InetAddress.getByName(host).getHostAddress();
            log.trace("Host {} resolved to IP {}", host, result);
            return result;
        } catch (UnknownHostException e) {
            log.debug("Unknown host {}", host);
        } catch (Exception e) {
            log.debug("Unknown host {}: {}", host, e.getMessage());
        }
        return null;
    }

    /**
     * Returns null when DNS resolving is disabled, when resolution failed, or when no result
     * arrived in time. An expired entry yields its old IP while a new lookup runs.
     */
    public String resolve(String host) {
        if (!proxyConfig.useDnsResolving()) {
            return null;
        }
        HostResolutionResult resolved = resolvedHost.get(host);
        if (resolved == null) {
            // Resolve
            log.trace("No result yet for host {}. To submit to resolve", host);
            return submitToResolve(host);
        } else if (isExpired(resolved)) {
            // Resolved, but its lifetime is expired and it must be resolved again.
            log.trace("Expired result for host {}. To submit to resolve", host);
            return submitToResolve(host, resolved);
        } else {
            // Returns cached resolved
            String result = resolved.getIp();
            log.trace("Cached resolved result {} for host {}", result, host);
            return result;
        }
    }

    /**
     * Returns already resolved host.
     * 
     * @param host Host for that resolve result will be returned.
     * @return Resolve result. Or null if it has no resolve result or it has been
     *         expired.
     */
    private String getResolved(String host) {
        HostResolutionResult resolved = resolvedHost.get(host);
        // A cached failure also returns null here, since its IP is null.
        if (resolved == null || isExpired(resolved)) {
            return null;
        }
        return resolved.getIp();
    }

    /**
     * Submit host to resolve if not submitted yet.
     * 
     * @param host Host to resolve.
     * @return cached and relevant resolved value.
     */
    private String submitToResolve(String host) {
        // Submit for resolving
        synchronized (submissionLock) {
            toResolve.put(host, System.currentTimeMillis());
        }
        Future<String> existFuture = resolvingFuture.get();
        if (existFuture == null || existFuture.isDone()) {
            // Submit task for resolving hosts only if resolving task is not running.
            // If resolving task is running then new host will be resolved
            // when current submission is finished.
            Future<String> result = executor.submit(this);
            resolvingFuture.set(result);
            try {
                result.get(proxyConfig.getDnsResolvingTimeout(), TimeUnit.SECONDS);
                String resolved = getResolved(host);
                if (resolved != null) {
                    log.trace("Resolved result {} for host {}", resolved, host);
                }
                return resolved;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to return null.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Can't resolve host for any reason
                return null;
            } catch (TimeoutException e) {
                log.trace("Host resolving not finished in {} seconds", proxyConfig.getDnsResolvingTimeout());
                return null;
            }
        } else {
            // If resolving task is running then task has been submitted.
            log.trace("Already submitted");
        }
        return null;
    }

    private String submitToResolve(String host, HostResolutionResult expiredResult) {
        // A fresh result wins. Otherwise the stale IP is served rather than nothing.
        String actualHost = submitToResolve(host);
        if (actualHost != null) { // submitted and resolved
            return actualHost;
        }
        // submitted and not yet resolved
        // or has been already submitted
        return expiredResult.getIp();
    }

    private boolean isExpired(HostResolutionResult resolved) {
        return System.currentTimeMillis() > resolved.getExpiryTime();
    }

}
