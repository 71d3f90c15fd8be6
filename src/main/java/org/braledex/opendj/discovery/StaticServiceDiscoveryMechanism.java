package org.braledex.opendj.discovery;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.HostPort;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Service discovery mechanism for servers that are listed in the configuration.
 * <p>
 * The servers are categorized between primary and secondary servers. For each server, a connection is made to retrieve
 * the base DNs that they manage. This mechanism builds a {@link Map} between the base DNs and the servers managing them.
 * <p>
 * On each mechanism poll, the mapping between servers and base DNs is rebuilt.
 */
public final class StaticServiceDiscoveryMechanism
        extends PeriodicServiceDiscoveryMechanism {

    /** Configuration defining the primary server endpoints to set. */
    public static final Option<Set<HostPort>> PRIMARY_SERVERS = Option.of(Set.class, Set.of());
    /** Configuration defining the secondary server endpoints to set. */
    public static final Option<Set<HostPort>> SECONDARY_SERVERS = Option.of(Set.class, Set.of());

    /**
     * The computed primary and secondary servers on setup, from which the base DN mapping will be generated and
     * regenerated on each poll.
     */
    @VisibleForTesting
    final Set<StaticServer> configuredStaticServers;

    /**
     * Each poll swaps in a whole new map and never changes a published one. Volatile makes the new
     * map visible to threads calling getPartition, which take one local reference and read only
     * that.
     */
    @VisibleForTesting
    volatile Map<Dn, Set<StaticServer>> baseDnsToServers = new LinkedHashMap<>();

    /**
     * Represent a {@link org.braledex.opendj.discovery.Partition.Server} and if it has been configured as a primary or
     * secondary.
     */
    @VisibleForTesting
    static final class StaticServer {
        private final Partition.Server server;
        private final ServerType type;

        StaticServer(final ServerType type, final HostPort ldapEndpoint, final Options options) {
            this.server = new Partition.Server(ldapEndpoint, options);
            this.type = type;
        }

        /**
         * Only the wrapped server is hashed, while equals also compares the type. This stays
         * consistent because equal objects always share a server. The same endpoint set as both
         * primary and secondary gives two distinct entries.
         */
        @Override
        public int hashCode() {
            return server.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof StaticServer that
                    && (this.server.equals(that.server)
                    && this.type == that.type);
        }

        Partition.Server getServer() {
            return server;
        }

        boolean isPrimary() {
            return type == ServerType.PRIMARY_SERVER;
        }
    }

    /**
     * The supported server types provided in the configuration.
     */
    enum ServerType {
        PRIMARY_SERVER, SECONDARY_SERVER;
    }

    StaticServiceDiscoveryMechanism(final Options options) {
        this.options = options;
        var staticServers = new HashSet<StaticServer>();
        // Both lists feed one set. A duplicate endpoint within a list collapses to one entry, but
        // an endpoint in both lists is kept twice, once per type.
        createStaticServers(options.get(PRIMARY_SERVERS), ServerType.PRIMARY_SERVER, options).forEach(staticServers::add);
        createStaticServers(options.get(SECONDARY_SERVERS), ServerType.SECONDARY_SERVER, options).forEach(staticServers::add);
        this.configuredStaticServers = staticServers;
    }

    private Stream<StaticServer> createStaticServers(final Set<HostPort> endpoints,
                                                     final ServerType serverType,
                                                     final Options options) {
        return endpoints.stream().map(hp -> new StaticServer(serverType, hp, options));
    }

    @Override
    Callable<Boolean> getScheduledTask() {
        return this::baseDnsToServersHasChanged;
    }

    private Boolean baseDnsToServersHasChanged() {
       var newBaseDnsToServers = searchForAllBaseDns(configuredStaticServers);
        // A server that cannot be reached on this poll drops out of the new map, so reachability
        // changes also count as a change. True is returned only when the mapping differs from the
        // published one.
        if (!this.baseDnsToServers.equals(newBaseDnsToServers)) {
            this.baseDnsToServers = newBaseDnsToServers;
            return true;
        }
        return false;
    }

    private Map<Dn, Set<StaticServer>> searchForAllBaseDns(final Set<StaticServer> servers) {
        var baseDnServerMap = new LinkedHashMap<Dn, Set<StaticServer>>();
        for (StaticServer server : servers) {
            searchServerForBaseDns(server, baseDnServerMap);
        }
        return baseDnServerMap;
    }

    private void searchServerForBaseDns(final StaticServer staticServer,
                                        final Map<Dn, Set<StaticServer>> baseDnServerMap) {
        final var server = staticServer.getServer();
        // Endpoints are tried in turn until one returns its naming contexts; a failure is logged
        // and the next endpoint is tried. If every endpoint fails, the server adds no base DNs for
        // this poll.
        for (final HostPort endpoint : server.getLdapEndpoints()) {
            final Options options = server.getOptions();
            try (LdapConnectionFactory factory = new LdapConnectionFactory(endpoint.getHostName(), endpoint.port(), options);
                 Connection connection = factory.getConnection()) {
                addServerBaseDnsToMap(staticServer, baseDnServerMap, connection);
                // The endpoint is recorded only after its root DSE was read, so it is always one
                // that answered on this poll.
                server.setLdapEndpointToUse(endpoint);
                break;
            } catch (final LdapException e) {
                Loggers.SERVICE_DISCOVERY.warn(
                        CoreMessages.WARN_SERVICE_DISCOVERY_STATIC_MECHANISM_CANNOT_GATHER_NAMING_CONTEXTS, server, e);
            }
        }
    }

    @VisibleForTesting
    void addServerBaseDnsToMap(final StaticServer server,
                               final Map<Dn, Set<StaticServer>> baseDnServerMap,
                               final Connection connection) throws LdapException {
        var serverRootDSE = RootDse.readRootDse(connection);
        for (Dn baseDn : serverRootDSE.getNamingContexts()) {
            // One server may hold several naming contexts, and one naming context may be held by
            // several servers.
            baseDnServerMap.computeIfAbsent(baseDn, k -> new HashSet<>()).add(server);
        }
    }

    @Override
    public Partition getPartition(final Collection<Dn> baseDns) {
        Set<Partition.Server> primaryServers = new HashSet<>();
        Set<Partition.Server> secondaryServers = new HashSet<>();
        Set<Partition.Server> nonCompliantServers;

        // Generate the Partition
        if (baseDns.isEmpty()) {
            for (Set<StaticServer> servers: baseDnsToServers.values()) {
                buildPartitionServerTypes(servers, primaryServers, secondaryServers);
            }
            nonCompliantServers = Collections.emptySet();
        } else {
            // Retrieve the current server mapping to avoid a multi-thread inconsistency on a mid-iteration update
            final Map<Dn, Set<StaticServer>> immutableServersRef = baseDnsToServers;
            for (Dn baseDn : baseDns) {
                // select the primary and secondary servers within this partition
                final Set<StaticServer> servers = immutableServersRef.get(baseDn);
                // A requested base DN that no reachable server holds adds nothing and raises no
                // error.
                if (servers != null) {
                    buildPartitionServerTypes(servers, primaryServers, secondaryServers);
                }
            }

            // Select all servers that belong to none of that partition
            nonCompliantServers = immutableServersRef.values().stream()
                    .flatMap(Collection::stream)
                    .map(StaticServer::getServer)
                    .filter(server -> !primaryServers.contains(server) && !secondaryServers.contains(server))
                    .collect(Collectors.toSet());
        }

        return new Partition("(unconfigured)", primaryServers, secondaryServers, nonCompliantServers);
    }

    private void buildPartitionServerTypes(final Set<StaticServer> servers,
                                           final Set<Partition.Server> primaryServers,
                                           final Set<Partition.Server> secondaryServers) {
        for (StaticServer server: servers) {
            // Each server goes into a set according to its configured type alone, not according to
            // the base DN being served.
            if (server.isPrimary()) {
                primaryServers.add(server.getServer());
            } else {
                secondaryServers.add(server.getServer());
            }
        }
    }
}
