package com.vallalor.grpc.channels;

import com.google.common.base.Strings;
import com.vallalor.grpc.clientbuilder.ProxyClient;
import com.vallalor.grpc.clientbuilder.ProxyClientHelpers;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.authentication.ValidateServerResponseHeadersClientInterceptor;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannelBuilder;
import io.grpc.NameResolverRegistry;
import io.grpc.internal.GrpcUtil;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Generates a ManagedChannelBuilder which can be used to create a gRPC class with all attached
 * interceptors.
 *
 */
public class ManagedChannelFactory {
    private static final ServiceDiscoveryBasedNameResolverProvider NAME_RESOLVER_PROVIDER =
            new ServiceDiscoveryBasedNameResolverProvider();

    private final List<ClientInterceptor> m_clientInterceptors;

    private final ProxyClient.Parameters<?> m_parameters;

    /**
     * Constructor for the ManagedChannel Factory
     *
     * @param parameters gRPC Client Parameters
     */
    public ManagedChannelFactory(ProxyClient.Parameters<?> parameters,
                                 List<ClientInterceptor> clientInterceptors) {
        m_parameters = parameters;
        m_clientInterceptors = clientInterceptors;
    }

    /**
     * Creates the Managed Channel Builder to be used to generate gRPC Clients
     *
     * @return ManagedChannelBuilder
     */
    public ManagedChannelBuilder<?> createManagedChannelBuilder() {
        String loadBalancingPolicy = getLoadBalancingPolicy();
        List<ClientInterceptor> clientInterceptors = getClientInterceptors(m_clientInterceptors);

        String authority = getNameResolverCompliantURI();
        NameResolverRegistry nameResolverRegistry = NameResolverRegistry.getDefaultRegistry();
        // Registers the one service-discovery provider with the process-wide default registry, so
        // targets without a scheme can resolve through service discovery. The registry keeps a set,
        // so registering it again adds nothing.
        nameResolverRegistry.register(NAME_RESOLVER_PROVIDER);
        NettyChannelBuilder channelBuilder = NettyChannelBuilder.forTarget(authority)
                .defaultLoadBalancingPolicy(loadBalancingPolicy)
                .intercept(clientInterceptors);
        // A non-null SSLContext selects TLS; otherwise traffic is plaintext.
        if (m_parameters.getSSLContext() != null) {
            channelBuilder.useTransportSecurity().sslContext(m_parameters.getSSLContext());
        } else {
            channelBuilder.usePlaintext();
        }
        return channelBuilder;
    }

    private String getNameResolverCompliantURI() {
        String authority;
        if (!Strings.isNullOrEmpty(m_parameters.getHostName()) && m_parameters.getPortNumber() > 0 && m_parameters.getPortNumber() <= 65535) {
            authority = "dns:///" + GrpcUtil.authorityFromHostAndPort(m_parameters.getHostName(), m_parameters.getPortNumber());
        } else {
            authority = ProxyClientHelpers.getServiceName(m_parameters);
        }
        return authority;
    }

    private String getLoadBalancingPolicy() {
        // A null or empty policy falls back to round_robin.
        return (m_parameters.getLoadBalancingPolicy() != null && !m_parameters.getLoadBalancingPolicy().isEmpty()) ?
                m_parameters.getLoadBalancingPolicy() : "round_robin";
    }

    /**
     * Build a list of custom client interceptors using parameters saved in this class
     *
     * @return List of ClientInterceptors
     */
    private List<ClientInterceptor> getClientInterceptors(List<ClientInterceptor> preLoadedClientInterceptors) {
        // remove default interceptors if SSLContext was explicitly set
        if ((m_parameters.getSSLContext() != null) && (preLoadedClientInterceptors != null)) {
            // With an explicit SSLContext, these two header interceptors are dropped. The filtered
            // result is a new list, so the injected list is left unchanged.
            preLoadedClientInterceptors = preLoadedClientInterceptors.stream()
                    .filter(it -> !(it instanceof ValidateServerResponseHeadersClientInterceptor))
                    .filter(it -> !(it instanceof AppendIdentifyingHeadersClientInterceptor))
                    .collect(Collectors.toList());
        }
        List<ClientInterceptor> clientInterceptorsList = m_parameters.getClientInterceptors();
        // With no custom interceptors, the preloaded list is returned as is, and it may be null.
        if (clientInterceptorsList == null) {
            return preLoadedClientInterceptors;
        }
        List<ClientInterceptor> finalClientInterceptors = new ArrayList<>(clientInterceptorsList);

        // add defaults after custom
        if (preLoadedClientInterceptors != null) {
            // Custom interceptors come first and preloaded ones after. In gRPC the last
            // interceptor in the list sees an outgoing call first.
            finalClientInterceptors.addAll(preLoadedClientInterceptors);
        }

        return finalClientInterceptors;
    }
}
