// Stand-in for the host platform: a cache shared by the pages of one app.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
