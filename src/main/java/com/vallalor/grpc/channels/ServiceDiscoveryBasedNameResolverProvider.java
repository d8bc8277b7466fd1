package com.vallalor.grpc.channels;

import com.google.common.base.Preconditions;

import io.grpc.NameResolver;
import io.grpc.NameResolverProvider;

import java.net.URI;

import javax.annotation.Nullable;

/** A provider of ServiceDiscoveryBasedNameResolver instances for target URIs without a scheme. */
public class ServiceDiscoveryBasedNameResolverProvider extends NameResolverProvider {

    /**
     * Returned as the default scheme. Targets without a scheme are still the only ones this
     * provider accepts.
     */
    private static final String SCHEME = "custom";

    /** Build a ServiceDiscoveryBasedNameResolver if the scheme/target allows for it. */
    @Nullable
    @Override
    public NameResolver newNameResolver(URI targetUri, NameResolver.Args args) {
        // Only scheme-less targets are handled. Returning null lets gRPC fall through to other
        // providers.
        if (targetUri.getScheme() == null) {
            Preconditions.checkNotNull(targetUri, "targetUri is NULL");
            Preconditions.checkNotNull(targetUri.getPath(), String.format("Null path in targetUri: %s", targetUri.toString()));
            return new ServiceDiscoveryBasedNameResolver(targetUri, args);
        } else {
            return null;
        }
    }

    /** Currently set to a relative priority of 5. */
    @Override
    protected int priority() {
        // gRPC prefers providers with a higher priority, and 5 is its standard default level.
        return 5;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    public String getDefaultScheme() {
        return SCHEME;
    }
}
