/* Stand-in for the host platform's licence gray control: reads the named classpath file as properties and keeps them; fails when the file is absent. */
package kd.bos.servicehelper.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class LicenseGrayServiceHelper {
    private static final Properties GRAY_CONTROLS = new Properties();

    public static Properties parseLicenseGrayControlFile(String resource) {
        try (InputStream in = LicenseGrayServiceHelper.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new KDBizException("licence gray control file not found: " + resource);
            }
            GRAY_CONTROLS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return GRAY_CONTROLS;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static Properties getGrayControls() {
        return GRAY_CONTROLS;
    }
}
