package unnamed;

/**
 * One disco#items entry that IqQueryHandler collects in an ItemStanza; it keeps no data.
 */
public final class DiscoItem {
}
