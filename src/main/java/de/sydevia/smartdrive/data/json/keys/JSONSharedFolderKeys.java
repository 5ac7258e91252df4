package de.sydevia.smartdrive.data.json.keys;

/**
 * Key names used when reading and writing shared folder JSON objects; values must match the field
 * names of those objects.
 */
public class JSONSharedFolderKeys {
  /** The uri key */
  public static final String URI = "uri";

  /** The name key */
  public static final String NAME = "name";

  /** The PIN key */
  public static final String PIN = "pin";

  /** The guest key */
  public static final String GUESTS = "guests";

  /** The creation date key */
  public static final String CREATION_DATE = "creationDate";
}
