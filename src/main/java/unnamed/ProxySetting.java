package unnamed;

/**
 * One proxy of a bearer. Only the number of proxies is kept.
 */
final class ProxySetting
{
}
