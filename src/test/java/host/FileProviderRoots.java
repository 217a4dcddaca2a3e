package host;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps its roots in a static cache, while each Robolectric test has its own data
 * dir: tests that go through FileProvider forget the cached roots first.
 */
public final class FileProviderRoots {
    public static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
