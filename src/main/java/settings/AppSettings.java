package settings;

/** The application settings that services are built with; the tree reads no member of it yet. */
public class AppSettings {
}
