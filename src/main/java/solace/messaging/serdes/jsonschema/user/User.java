package solace.messaging.serdes.jsonschema.user;

/**
 * The User object of the JSON schema helpers: an id, a name and an email, all strings.
 * {@link GeneratedUserPojoHelper} fills it through the setters; Jackson reads and writes it
 * through the getters and setters.
 */
public class User {
    /**
     * All three fields are null until set. Jackson needs the implicit no-argument constructor,
     * which any added constructor with arguments would remove.
     */
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
