// Part of the replacement for AndroidX core's FileProvider (see androidx.core.content.FileProvider):
// one provider's authority and its configured roots, by name, as canonical files.
package paths;

import java.io.File;
import java.util.Map;

public final class ProviderRoots {
    public final String authority;
    public final Map<String, File> roots;

    public ProviderRoots(String authority, Map<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }

    /** Whether the canonical filePath lies inside the root at rootPath (the root itself does not). */
    public static boolean isUnderRoot(String filePath, String rootPath) {
        return filePath.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
