package com.vallalor.grpc.channels;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.grpc.status.StatusServerFactory;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.SynchronizationContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NameResolver implementation which uses service discovery to resolve eligible service locations for a service.
 */
public class ServiceDiscoveryBasedNameResolver extends NameResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryBasedNameResolver.class);

    private final URI m_targetURI;
    private final IServiceDiscovery m_serviceDiscovery;
    private final StatusServerFactory m_statusFactory;
    private final String m_serviceName;

    /**
     * Set once by start; a second start fails with IllegalStateException.
     */
    private Listener m_listener;
    private Executor m_executor;
    private SynchronizationContext m_syncContext;
    /**
     * Keeps at most one resolution queued or running. It is cleared on the synchronization context
     * after each run.
     */
    private AtomicBoolean m_resolving;
    private AtomicBoolean m_shutdown;

    /**
     * Create a ServiceDiscoveryBasedNameResolver instance paired with the given IServiceDiscovery instance.
     * No Args are supplied, so no runtime address resolution will run.
     *
     * @param targetURI The URI representing the name of the service to resolve.
     * @param serviceDiscovery The IServiceDiscovery instance which knows how to resolve addresses for a given service.
     */
    public ServiceDiscoveryBasedNameResolver(URI targetURI, IServiceDiscovery serviceDiscovery) {
        this(targetURI, serviceDiscovery, null);
    }

    /**
     * Create a ServiceDiscoveryBasedNameResolver instance.  This will assume usage of the default IServiceDiscovery
     * instance.
     *
     * @param targetURI The URI representing the name of the service to resolve.
     * @param args Configuration parameters provided by the framework.  These params enable the framework to configure
     *             the async resolution request in such a way that it can receive the resolved address information.
     */
    public ServiceDiscoveryBasedNameResolver(URI targetURI, NameResolver.Args args) {
        this(targetURI, ServiceDiscoveryProvider.getServiceDiscovery(), args);
    }

    /**
     * Create a ServiceDiscoveryBasedNameResolver instance.  Note that Args may be null.
     * If null, this implies that there will be no runtime address resolution operation allowed.
     *
     * @param targetURI The URI representing the name of the service to resolve.
     * @param serviceDiscovery The IServiceDiscovery instance which knows how to resolve addresses for a given service.
     * @param args  Configuration parameters provided by the framework.  These params enable the framework to configure
     *              the async resolution request in such a way that it can receive the resolved address information.
     */
    public ServiceDiscoveryBasedNameResolver(URI targetURI, IServiceDiscovery serviceDiscovery, Args args) {
        m_targetURI = targetURI;
        m_serviceDiscovery = serviceDiscovery;
        // The service name is the URI path. For example, the scheme-less target "orders" has the
        // path "orders".
        m_serviceName = m_targetURI.getPath();
        m_statusFactory = new StatusServerFactory(m_serviceName);

        m_resolving = new AtomicBoolean(false);
        m_shutdown = new AtomicBoolean(false);

        // Without Args there is no executor, so resolve() will not run any resolution.
        if (args != null) {
            // Once Args are given, both values must be present, or construction fails.
            m_executor = Preconditions.checkNotNull(args.getOffloadExecutor(), "offloadExecutor");
            m_syncContext = Preconditions.checkNotNull(args.getSynchronizationContext(), "syncContext");
        }
    }

    @Override
    public String getServiceAuthority() {
        // Same value as m_serviceName.
        return m_targetURI.getPath();
    }

    @Override
    public void shutdown() {
        // Only the first call flips the flag; every later call returns here.
        if (!m_shutdown.compareAndSet(false, true)) {
            return;
        }
    }

    @Override
    public void refresh() {
        // Calling refresh before start fails with IllegalStateException.
        Preconditions.checkState(m_listener != null, "not started");
        resolve();
    }

    @Override
    public void start(Listener listener) {
        Preconditions.checkState(m_listener == null, "already started");
        m_listener = Preconditions.checkNotNull(listener, "listener");
        resolve();
    }

    private void resolve() {
        // A refresh arriving while a resolution is pending is dropped, not queued.
        if (!m_resolving.compareAndSet(false, true)) {
            return;
        }
        // After shutdown, or without an executor, m_resolving stays set, so later calls also
        // return early.
        if (m_shutdown.get() || m_executor == null) {
            return;
        }
        // Discovery runs on the offload executor, off the caller's thread.
        m_executor.execute(new Resolve(m_listener));
    }

    /** Refreshes recorded addresses for the specified service. */
    @VisibleForTesting
    void updateAddresses(Listener listener) {
        LOGGER.debug("Updating addresses for service {}", m_serviceName);
        try {
            // A null or empty list reports UNAVAILABLE. A StatusException is turned into an error
            // status through the status factory; any other runtime exception reports UNAVAILABLE.
            List<IServiceLocation> serviceLocations = m_serviceDiscovery.getAllInstances(m_serviceName);
            if ((serviceLocations == null) || serviceLocations.isEmpty()) {
                LOGGER.warn("No addresses available for service {}", m_serviceName);
                listener.onError(Status.UNAVAILABLE.withDescription("No addresses available."));
            } else {
                // Each location becomes its own address group, so the load balancer treats each
                // one as a separate backend.
                List<EquivalentAddressGroup> addrs = serviceLocations.stream()
                        .map(ServiceDiscoveryBasedNameResolver::toEquivalentAddressGroup)
                        .collect(Collectors.toList());
                listener.onAddresses(addrs, Attributes.EMPTY);
            }
        } catch (StatusException e) {
            LOGGER.warn("Failed to get addresses for service {}", m_serviceName, e);
            Status status = m_statusFactory
                    .getProtoException(e.getOperationName(), e)
                    .getStatus();

            listener.onError(status);
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to get addresses for service {}", m_serviceName, e);
            listener.onError(Status.UNAVAILABLE.withDescription(e.getMessage()).withCause(e));
        }
    }

    /** Converts an IServiceLocation instance to an EquivalentAddressGroup instance. */
    private static EquivalentAddressGroup toEquivalentAddressGroup(IServiceLocation service) {
        // InetSocketAddress resolves the host name here. An unresolvable host yields an unresolved
        // address rather than an exception.
        InetSocketAddress socketAddress = new InetSocketAddress(service.getHost(), service.getPort());
        return new EquivalentAddressGroup(Arrays.<SocketAddress>asList(socketAddress));
    }

    /** A Runnable class for asynchronously resolving name to address lists. */
    private final class Resolve implements Runnable {
        private final Listener m_savedListener;
        Resolve(Listener savedListener) {
            this.m_savedListener = Preconditions.checkNotNull(savedListener, "savedListener");
        }

        @Override
        public void run() {
            // update the addresses
            updateAddresses(m_savedListener);

            // This is necessary since updates can continue to come in while this instance of Resolve is running.
            // once the instance completes, the atomic flag is set to false so that the next resolve request can
            // execute properly.
            m_syncContext.execute(new Runnable() {
                @Override
                public void run() {
                    m_resolving.set(false);
                }
            });
        }
    }
}
