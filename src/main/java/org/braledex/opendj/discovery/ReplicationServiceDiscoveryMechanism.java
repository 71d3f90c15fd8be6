/*
 * Discovers directory replicas by asking each bootstrap replication server which servers it knows,
 * then connecting to each candidate to confirm it and read the base DNs it replicates and their
 * group ids. refreshReplicas is the periodic task. It gathers candidates from topology monitoring
 * entries, falling back to cn=admin data when those are missing. It keeps only replicas whose
 * cn=config shows a connection handler on the contacted endpoint, and publishes the volatile
 * replicas map only when the result differs. getPartition reads one snapshot of that map and
 * splits servers into primary and secondary sets by comparing their group id with
 * PRIMARY_GROUP_ID. The ServerInfo adapters pick the endpoint that matches the client's cleartext,
 * StartTLS or SSL options.
 */
package org.braledex.opendj.discovery;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.HostPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * A service discovery mechanism which periodically discovers the replicas known to a set of
 * bootstrap replication servers, and groups them into partitions according to the base DNs they
 * replicate.
 */
public final class ReplicationServiceDiscoveryMechanism extends PeriodicServiceDiscoveryMechanism {

    /** The DN below which the configuration must be searched. */
    private static final Dn DN_CONFIG_ROOT =
            Dn.valueOf("cn=config", Schema.getCoreSchema());

    /** BindRequest to use when connecting to the replication servers and to the replicas. */
    public static final Option<BindRequest> BIND_REQUEST = Option.of(BindRequest.class, null);
    /** BootStrap Replication Server list. */
    public static final Option<Set<HostPort>> BOOTSTRAP_REPLICATION_SERVERS =
            Option.of(Set.class, Set.of());
    /**
     * Label (Primary Group Id) used to differentiate servers where it is possible to perform writes
     * from servers where it is ONLY possible to perform reads. By default, <code>"default"</code> is
     * used.
     */
    public static final Option<String> PRIMARY_GROUP_ID = Option.of(String.class, "default");

    /**
     * Bootstrap endpoints read once in the constructor and reused by every refresh, each one
     * contacted in turn.
     */
    private final Set<HostPort> rsAdminEndpoints;

    /**
     * Maps the replication domain base DNs of a replica to their group ids.
     */
    @VisibleForTesting
    static final class ReplicationDomains {
        /**
         * Keyed by base DN, so adding the same DN twice keeps only the last group id.
         */
        private final Map<Dn, GroupId> baseDnToGroupId = new HashMap<>();

        void addBaseDn(final Dn baseDN, final GroupId groupId) {
            this.baseDnToGroupId.put(baseDN, groupId);
        }

        boolean hasBaseDN(final Dn baseDN) {
            return this.baseDnToGroupId.containsKey(baseDN);
        }

        /**
         * Returns the map's live key view, so it reflects later addBaseDn calls.
         */
        Collection<Dn> getBaseDNs() {
            return this.baseDnToGroupId.keySet();
        }

        /**
         * Returns null for a base DN that was never added, as HashMap.get does.
         */
        GroupId getGroupId(final Dn baseDN) {
            return this.baseDnToGroupId.get(baseDN);
        }

        @Override
        public boolean equals(final Object o) {
            // Compares the whole base-DN-to-group-id maps, which lets refreshReplicas detect a
            // replica gaining or losing a domain or changing a group id.
            return o instanceof ReplicationDomains && Objects.equals(this.baseDnToGroupId, ((ReplicationDomains) o).baseDnToGroupId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(baseDnToGroupId);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(baseDnToGroupId=" + baseDnToGroupId + ")";
        }
    }

    /** Provides common interface to the information obtained from various sources. */
    interface ServerInfo {
        /**
         * True for a server that only runs a replication server with no LDAP access;
         * searchReplicasOnRSs skips such servers.
         */
        boolean isStandaloneRs();

        /**
         * Returns the server to contact with the transport selected by ldapOptions, or null after
         * logging a warning when it cannot be reached that way.
         */
        Partition.Server toReplica(String configName, Options ldapOptions);
    }

    /**
     * Provides an adapter on the server entries found below <code>cn=Servers,cn=admin data</code>.
     */
    @VisibleForTesting
    static final class AdminDataServerInfo implements ServerInfo {

        /**
         * Kept for toString and for the warnings logged when the server cannot be contacted.
         */
        private final Entry serverEntry;

        private final String hostname;
        private final boolean ldapEnabled;
        private final Integer ldapPort;
        private final boolean startTlsEnabled;
        private final boolean ldapsEnabled;
        private final Integer ldapsPort;

        /**
         * Each child entry of cn=Servers,cn=admin data becomes one AdminDataServerInfo.
         */
        private static SearchRequest getSearchRequest() {
            return Requests.newSearchRequest("cn=Servers,cn=admin data", SearchScope.SINGLE_LEVEL);
        }

        @VisibleForTesting
        AdminDataServerInfo(final Entry adminDataServerEntry) {
            // All attributes are parsed once here: the enabled flags default to false when absent,
            // and ports may be null, which later code treats as no port.
            this.serverEntry = adminDataServerEntry;
            this.hostname = adminDataServerEntry.parseAttribute("hostname").asString();
            this.ldapEnabled = adminDataServerEntry.parseAttribute("ldapEnabled").asBoolean(false);
            this.ldapPort = adminDataServerEntry.parseAttribute("ldapport").asInteger();
            this.startTlsEnabled = adminDataServerEntry.parseAttribute("startTLSEnabled").asBoolean(false);
            this.ldapsEnabled = adminDataServerEntry.parseAttribute("ldapsEnabled").asBoolean(false);
            this.ldapsPort = adminDataServerEntry.parseAttribute("ldapsport").asInteger();
        }

        @Override
        public boolean isStandaloneRs() {
            // Standalone only when both handlers are unconfigured, e.g. ldapEnabled false with
            // ldapport -1, and ldapsEnabled false with no ldapsport.
            return connectionHandlerNotConfigured(ldapEnabled, ldapPort)
                    && connectionHandlerNotConfigured(ldapsEnabled, ldapsPort);
        }

        private boolean connectionHandlerNotConfigured(final boolean enabled, final Integer port) {
            // A connection handler is not configured when it is disabled and has no port (absent or -1).
            return !enabled && (port == null || port.intValue() == -1);
        }

        @VisibleForTesting
        @Override
        public Partition.Server toReplica(final String configName, final Options ldapOptions) {
            // Without a host name no HostPort can be built, so the entry is dropped; the caller
            // then also logs a wrong-replica warning.
            if (hostname == null) {
                Loggers.SERVICE_DISCOVERY.warn(
                        CoreMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_MISSING_HOSTNAME,
                        this);
                // Skip
                return null;
            }

            // The transport follows the client options: no SSL options uses the LDAP port,
            // StartTLS reuses the LDAP port but needs both ldapEnabled and startTLSEnabled, and
            // anything else uses the LDAPS port.
            if (ldapOptions.get(LdapClients.SSL_OPTIONS) == null) {
                // Cleartext
                return toReplica(hostname, ldapEnabled, ldapPort, configName, ldapOptions, serverEntry);
            } else if (ldapOptions.get(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS)) {
                // TLS
                return toReplica(
                        hostname, ldapEnabled && startTlsEnabled, ldapPort, configName, ldapOptions, serverEntry);
            } else {
                // SSL
                return toReplica(hostname, ldapsEnabled, ldapsPort, configName, ldapOptions, serverEntry);
            }
        }

        private static Partition.Server toReplica(
                final String hostname,
                final boolean portEnabled,
                final Integer port,
                final String configName,
                final Options ldapOptions,
                final Entry entry) {
            // Both the enabled flag and a port are needed, e.g. ldapsEnabled true with no
            // ldapsport gives a warning and null.
            return portEnabled && port != null
                    ? new Partition.Server(new HostPort(hostname, port), ldapOptions)
                    : impossibleToContactServer(configName, entry);
        }

        @Override
        public String toString() {
            return serverEntry.toString();
        }
    }

    /**
     * Provides an adapter on topology monitoring information.
     */
    @VisibleForTesting
    static final class TopologyServerInfo implements ServerInfo {

        private final Entry serverEntry;

        private final boolean isReplicationServerConfigured;
        private final Set<HostPort> ldapEndpoints;
        private final Set<HostPort> ldapsEndpoints;
        private final Set<HostPort> ldapStartTlsEndpoints;

        /**
         * To build a <code>TopologyServerInfo</code> object, a single level search below
         * <code>cn=servers,cn=topology,cn=monitor</code> must be done.
         */
        public static SearchRequest getSearchRequest() {
            // Each child entry becomes one TopologyServerInfo; an EntryNotFoundException from this
            // search makes searchServersFromReplicationServers fall back to cn=admin data.
            return Requests.newSearchRequest(
                    "cn=servers,cn=topology,cn=monitor", SearchScope.SINGLE_LEVEL);
        }

        @VisibleForTesting
        TopologyServerInfo(final Entry topologyServerEntry) {
            this.serverEntry = topologyServerEntry;
            // A changelog host:port value means a replication server runs on this server.
            this.isReplicationServerConfigured =
                    this.serverEntry.parseAttribute("ds-mon-changelog-hostport").asString() != null;
            // Each value is parsed with HostPort.valueOf into a set, because a server may
            // advertise several endpoints of each kind.
            this.ldapEndpoints =
                    this.serverEntry.parseAttribute("ds-mon-ldap-hostport")
                            .asSetOfString(value -> HostPort.valueOf(value));
            this.ldapsEndpoints =
                    this.serverEntry.parseAttribute("ds-mon-ldaps-hostport")
                            .asSetOfString(value -> HostPort.valueOf(value));
            this.ldapStartTlsEndpoints =
                    this.serverEntry.parseAttribute("ds-mon-ldap-starttls-hostport")
                            .asSetOfString(value -> HostPort.valueOf(value));
        }

        @Override
        public boolean isStandaloneRs() {
            // A server with no changelog and no endpoints is not standalone; it reaches toReplica,
            // which warns and returns null.
            return isReplicationServerConfigured
                    && ldapEndpoints.isEmpty()
                    && ldapsEndpoints.isEmpty()
                    && ldapStartTlsEndpoints.isEmpty();
        }

        @VisibleForTesting
        @Override
        public Partition.Server toReplica(final String configName, final Options ldapOptions) {
            Collection<HostPort> effectiveLdapEndpoints;
            // The same transport selection as AdminDataServerInfo, applied to endpoint sets
            // instead of ports.
            if (ldapOptions.get(LdapClients.SSL_OPTIONS) == null) {
                effectiveLdapEndpoints = ldapEndpoints;
            } else if (ldapOptions.get(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS)) {
                effectiveLdapEndpoints = ldapStartTlsEndpoints;
            } else {
                effectiveLdapEndpoints = ldapsEndpoints;
            }
            // Every endpoint of the chosen kind is kept; retainMatchingReplicas later probes each
            // one.
            return !effectiveLdapEndpoints.isEmpty()
                    ? new Partition.Server(effectiveLdapEndpoints, ldapOptions)
                    : impossibleToContactServer(configName, serverEntry);
        }

        @Override
        public String toString() {
            return serverEntry.toString();
        }
    }

    /**
     * Shared by both adapters: logs the entry DN, the config name and the entry text flattened to
     * one line by replacing line separators with ", ", then returns null so callers can return its
     * result directly.
     */
    private static Partition.Server impossibleToContactServer(
            final String configName, final Entry entry) {
        Loggers.SERVICE_DISCOVERY.warn(
                CoreMessages
                        .WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_CONNECT_TO_REPLICA,
                entry.getName(),
                configName,
                entry.toString().strip().replace(System.lineSeparator(), ", "));
        return null;
    }

    /**
     * refreshReplicas replaces the whole map rather than editing it, so a reader that takes one
     * reference sees a consistent snapshot.
     */
    private volatile Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();

    /** Constructor. */
    public ReplicationServiceDiscoveryMechanism(final Options options) {
        // Fails fast on null options, before BOOTSTRAP_REPLICATION_SERVERS is read from them.
        this.options = Objects.requireNonNull(options);
        this.rsAdminEndpoints = options.get(BOOTSTRAP_REPLICATION_SERVERS);
    }

    @Override
    Callable<Boolean> getScheduledTask() {
        // The Boolean result reports whether the published replicas map changed on this run.
        return this::refreshReplicas;
    }

    private boolean refreshReplicas() {
        // Two phases: collect candidates from the replication servers, then keep only those
        // confirmed by connecting to them.
        final Map<Partition.Server, ReplicationDomains> newReplicas =
                retainMatchingReplicas(retrieveAllReplicasFromReplicationServers(rsAdminEndpoints));
        // Map equality compares both the server keys and their ReplicationDomains, so e.g. a
        // joining replica or a changed group id yields true.
        if (!replicas.equals(newReplicas)) {
            replicas = newReplicas;
            return true;
        }
        return false;
    }

    @Override
    public Partition getPartition(final Collection<Dn> baseDNs) {
        // LinkedHashSet keeps discovery order and drops repeated additions of an equal server,
        // since a replica is visited once per base DN.
        final Collection<Partition.Server> primaryServers = new LinkedHashSet<>();
        final Collection<Partition.Server> secondaryServers = new LinkedHashSet<>();
        // The volatile field is read once so that a concurrent refresh cannot mix two maps within
        // one call.
        final Map<Partition.Server, ReplicationDomains> immutableReplicasRef = replicas;
        final Set<Partition.Server> nonCompliantServers;
        if (baseDNs.isEmpty()) {
            // No base DN requested: consider every replica for each of its own base DNs
            nonCompliantServers = Collections.emptySet();
            for (Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                for (Dn baseDN : replica.getValue().getBaseDNs()) {
                    addReplicaToPrimaryOrSecondaryServers(
                            replica, baseDN, primaryServers, secondaryServers);
                }
            }
        } else {
            // Collects servers lacking a requested base DN; a server holding only some of the
            // requested DNs lands both here and in the primary or secondary set.
            nonCompliantServers = new LinkedHashSet<>();
            for (Dn baseDN : baseDNs) {
                for (Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                    if (replica.getValue().hasBaseDN(baseDN)) {
                        addReplicaToPrimaryOrSecondaryServers(
                                replica, baseDN, primaryServers, secondaryServers);
                    } else {
                        nonCompliantServers.add(replica.getKey());
                    }
                }
            }
        }
        // The partition is named "(unconfigured)", the same label used in this class's log
        // messages.
        return new Partition("(unconfigured)", primaryServers, secondaryServers, nonCompliantServers);
    }

    private void addReplicaToPrimaryOrSecondaryServers(
            final Map.Entry<Partition.Server, ReplicationDomains> replica,
            final Dn baseDN,
            final Collection<Partition.Server> primaryServers,
            final Collection<Partition.Server> secondaryServers) {
        // A new Server is built from the map key, so the partitions returned hold these Server
        // objects rather than the keys of the published map.
        final Partition.Server server = new Partition.Server(replica.getKey());
        final String primaryGroupId = options.get(PRIMARY_GROUP_ID);
        // A null PRIMARY_GROUP_ID makes every server primary; otherwise with "default", a replica
        // whose group id is "default" becomes primary and one with "2" becomes secondary.
        if (primaryGroupId == null || GroupId.newGroupId(primaryGroupId).equals(getGroupId(replica, baseDN))) {
            primaryServers.add(server);
        } else {
            secondaryServers.add(server);
        }
    }

    private GroupId getGroupId(
            final Map.Entry<Partition.Server, ReplicationDomains> replica, final Dn baseDN) {
        // The group id read from the root configuration takes precedence over the per-domain group
        // id of the base DN.
        final GroupId groupId = replica.getKey().getGroupId();
        return groupId != null ? groupId : replica.getValue().getGroupId(baseDN);
    }

    private Map<Partition.Server, ReplicationDomains> retrieveAllReplicasFromReplicationServers(
            final Set<HostPort> rsAdminEndpoints) {
        // The same bind request is used for every bootstrap server and later for the replicas.
        final BindRequest bindRequest = options.get(BIND_REQUEST);
        final Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();
        // A failure on one bootstrap server is logged and skipped, so the others still contribute;
        // a server reported again replaces the earlier entry with empty domains.
        for (HostPort rsAdminEndpoint : rsAdminEndpoints) {
            // try-with-resources closes the connection and the factory after each bootstrap
            // server, even when the search fails.
            try (LdapConnectionFactory factory = new LdapConnectionFactory(rsAdminEndpoint.getHostName(), rsAdminEndpoint.port(), options)) {
                try (final Connection connection = factory.getConnection()) {
                    searchServersFromReplicationServers("(unconfigured)", options, bindRequest, replicas, rsAdminEndpoint, connection);
                }
            } catch (LdapException e) {
                Loggers.SERVICE_DISCOVERY.error(
                        CoreMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_RETRIEVE_REPLICAS,
                        rsAdminEndpoint, "(unconfigured)", e);
            }
        }
        return replicas;
    }

    @VisibleForTesting
    static void searchServersFromReplicationServers(
            final String configName,
            final Options options,
            final BindRequest bindRequest,
            final Map<Partition.Server, ReplicationDomains> replicas,
            final HostPort rsAdminEndpoint,
            final Connection connection)
            throws LdapException {

        // Binds first because the monitoring and admin data entries are searched with this
        // identity.
        connection.bind(bindRequest);

        // Fall back to cn=admin data when the topology monitoring entries are not available.
        try {
            searchReplicasInCnTopologyOnRSs(configName, options, replicas, rsAdminEndpoint, connection);
        } catch (EntryNotFoundException e) {
            // Only EntryNotFoundException triggers the fallback; any other LdapException
            // propagates to the caller, which logs it.
            searchReplicasInCnAdminDataOnRSs(
                    configName, options, replicas, rsAdminEndpoint, connection);
        }
    }

    @VisibleForTesting
    static void searchReplicasInCnAdminDataOnRSs(
            final String configName,
            final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas,
            final HostPort rsAdminEndpoint,
            final Connection connection)
            throws LdapException {
        // AdminDataServerInfo::new adapts each cn=admin data entry to ServerInfo.
        searchReplicasOnRSs(
                configName,
                ldapOptions,
                replicas,
                rsAdminEndpoint,
                connection,
                AdminDataServerInfo.getSearchRequest(),
                AdminDataServerInfo::new);
    }

    @VisibleForTesting
    static void searchReplicasInCnTopologyOnRSs(
            final String configName,
            final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas,
            final HostPort rsAdminEndpoint,
            final Connection connection)
            throws LdapException {
        // TopologyServerInfo::new adapts each topology monitoring entry to ServerInfo.
        searchReplicasOnRSs(
                configName,
                ldapOptions,
                replicas,
                rsAdminEndpoint,
                connection,
                TopologyServerInfo.getSearchRequest(),
                TopologyServerInfo::new);
    }

    private static void searchReplicasOnRSs(
            final String configName,
            final Options ldapOptions,
            final Map<Partition.Server, ReplicationDomains> replicas,
            final HostPort rsAdminEndpoint,
            final Connection connection,
            final SearchRequest searchRequest,
            final Function<Entry, ServerInfo> toServerInfo)
            throws LdapException {
        final List<Entry> entries = new ArrayList<>();
        // All entries are collected into the list before any of them is adapted.
        connection.search(searchRequest, entries);
        for (Entry e : entries) {
            final ServerInfo serverInfo = toServerInfo.apply(e);
            if (serverInfo.isStandaloneRs()) {
                // Skip replication server without directory server
                continue;
            }
            final Partition.Server server = serverInfo.toReplica(configName, ldapOptions);
            if (server != null) {
                // Starts with empty domains, which searchReplicaConfiguration fills in later from
                // the replica's own configuration.
                replicas.put(server, new ReplicationDomains());
            } else {
                // Logged after toReplica has already warned, adding which replication server
                // reported the unusable entry.
                Loggers.SERVICE_DISCOVERY.warn(
                        CoreMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_WRONG_REPLICA,
                        rsAdminEndpoint,
                        e.getName());
            }
        }
    }

    /**
     * Retain replicas which seems to match with the client configuration.
     *
     * @param replicas The replicas to filter.
     * @return The matching replicas.
     */
    private Map<Partition.Server, ReplicationDomains> retainMatchingReplicas(final Map<Partition.Server, ReplicationDomains> replicas) {
        // Only replicas confirmed by searchReplicaConfiguration are copied here; unreachable or
        // unmatched candidates drop out.
        final Map<Partition.Server, ReplicationDomains> results = new HashMap<>();
        for (final Map.Entry<Partition.Server, ReplicationDomains> replica : replicas.entrySet()) {
            final Partition.Server replicaServer = replica.getKey();
            // Each endpoint is probed in turn, and after every successful probe
            // setLdapEndpointToUse records that endpoint on the server.
            for (final HostPort endpoint : replicaServer.getLdapEndpoints()) {
                try (final LdapConnectionFactory factory = new LdapConnectionFactory(endpoint.getHostName(), endpoint.port(), replicaServer.getOptions());
                     final Connection connection = factory.getConnection()) {
                    // Bind with BIND_REQUEST during connection.
                    connection.bind(options.get(BIND_REQUEST));

                    // Read the replica configuration to check the endpoint and to find its base DNs and group ids.
                    searchReplicaConfiguration(results, replica, endpoint, connection);

                    // Replace LDAP Endpoints by an LDAP Endpoint to use
                    replicaServer.setLdapEndpointToUse(endpoint);
                } catch (LdapException | UnknownHostException e) {
                    // A failing endpoint is only logged; a replica already added through another
                    // endpoint stays in results.
                    Loggers.SERVICE_DISCOVERY.error(
                            CoreMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_AUTO_CONFIGURE_REPLICA,
                            endpoint, "(unconfigured)", e);
                }
            }
        }
        return results;
    }

    /**
     * Searches the <code>cn=config</code> of the replica reached through <code>connection</code>. The group id of the
     * root configuration is set on the replica server, the replication domains whose base DN is a naming context of
     * the replica are added to the replica's domains, and the replica is added to <code>results</code> when a
     * connection handler listens on the given endpoint.
     *
     * @param results
     *            The map in which the verified replica is added.
     * @param replica
     *            Currently processed entry of the replicas map.
     * @param replicaServerLdapEndpoint The LDAP endpoint.
     * @param connection
     *            A connection to the candidate replica.
     * @throws LdapException
     *             If an LDAP error occurs when performing the searches.
     * @throws UnknownHostException
     *             If the host name of the endpoint cannot be resolved.
     */
    @VisibleForTesting
    static void searchReplicaConfiguration(
            final Map<Partition.Server, ReplicationDomains> results,
            final Map.Entry<Partition.Server, ReplicationDomains> replica,
            final HostPort replicaServerLdapEndpoint,
            final Connection connection)
            throws LdapException, UnknownHostException {
        // Read the root DSE.
        // Will be used to filter contexts that are configured in the replication.
        final RootDse rootDSE = RootDse.readRootDse(connection);

        // The replica is reached through its own connection: the map entry's key and value are
        // updated in place and put into results.
        final Partition.Server replicaServer = replica.getKey();

        // Search the connection handlers listening on the endpoint port, the replication domains
        // and the root configuration.
        final Filter filter = Filter.or(
                Filter.equality(
                        "ds-cfg-listen-port", replicaServerLdapEndpoint.port()),
                Filter.equality("objectclass", "ds-cfg-replication-domain"),
                Filter.equality("objectclass", "ds-cfg-root-config"));
        // Only the attributes used below are requested; e.g. for endpoint port 1389 the filter
        // matches any handler with ds-cfg-listen-port 1389, every replication domain and the root
        // configuration.
        final SearchRequest searchRequest =
                Requests.newSearchRequest(DN_CONFIG_ROOT, SearchScope.WHOLE_SUBTREE, filter)
                        .addAttribute(
                                "objectClass",
                                "ds-cfg-listen-port",
                                "ds-cfg-listen-address",
                                "ds-cfg-base-dn",
                                "ds-cfg-group-id");
        final List<Entry> entries = new ArrayList<>();
        connection.search(searchRequest, entries);
        for (Entry searchEntry : entries) {
            // Attributes absent from an entry parse as empty sets or null values, so one loop can
            // handle all three kinds of entry.
            final Set<String> objectClasses = searchEntry.parseAttribute("objectClass").asSetOfString();
            final Attribute listenPortAttr = searchEntry.getAttribute("ds-cfg-listen-port");
            final Set<String> listenAddresses = searchEntry.parseAttribute("ds-cfg-listen-address").asSetOfString();
            final GroupId groupId = searchEntry.parseAttribute("ds-cfg-group-id").asString(GroupId::newGroupId);
            // Checks run in order: root configuration, then replication domain, and only then a
            // connection handler with a listen port.
            if (objectClasses.contains("ds-cfg-root-config")) {
                // Get the group id.
                replica.getKey().setGroupId(groupId);
            } else if (objectClasses.contains("ds-cfg-replication-domain")) {
                final Dn baseDn = searchEntry.parseAttribute("ds-cfg-base-dn").asDn();
                // Keeps only domains whose base DN is a naming context in the root DSE, e.g. a
                // domain for a suffix the server no longer holds is ignored.
                if (rootDSE.getNamingContexts().contains(baseDn)) {
                    replica.getValue().addBaseDn(baseDn, groupId);
                }
            } else if (listenPortAttr != null
                    && matchesHostname(listenAddresses, replicaServerLdapEndpoint.getHostName())) {
                // A connection handler listens on this endpoint: the replica matches.
                results.put(replicaServer, replica.getValue());
            }
        }
    }

    private static boolean matchesHostname(final Set<String> listenAddresses, final String hostName)
            throws UnknownHostException {
        return listenAddresses.isEmpty()
                || listenAddresses.contains(hostName)
                || listenAddresses.contains("0.0.0.0")
                || listenAddresses.contains(InetAddress.getByName(hostName).getHostAddress());
    }
}
