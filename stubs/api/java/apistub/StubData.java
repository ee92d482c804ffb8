package apistub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The in-memory data of the API stub: accounts, user tokens, trees with their persons and
 * attachments, and the log of requests served. ApiStub extends this class, so a stub that is
 * stopped and restarted keeps its data. Every public method is synchronized; the HTTP side holds
 * the same lock while it handles a request.
 */
public class StubData {
    /** The only app token accepted (APIConstants.APP_TOKEN in the app). */
    public static final String APP_TOKEN = "YOUR_APP_TOKEN";

    /** Tree rights that allow changes; any other rights (e.g. "Guest") only allow reading. */
    static final Set<String> WRITE_RIGHTS = Set.of( "Owner", "Editor", "Contributor" );

    /** A copy of an attachment as tests see it. Details are null until set. */
    public static class Attachment {
        public String id;
        public String uploadName;   // the upload's name query parameter
        public String contentType;
        public byte[] bytes;
        public String name, description, date, place, subCategory, category;
        public List<String> references = new ArrayList<>();   // person ids, in order added

        Attachment copy() {
            Attachment a = new Attachment();
            a.id = id; a.uploadName = uploadName; a.contentType = contentType; a.bytes = bytes.clone();
            a.name = name; a.description = description; a.date = date; a.place = place;
            a.subCategory = subCategory; a.category = category; a.references = new ArrayList<>( references );
            return a;
        }
    }

    static class User { String id, email, password, givenName, surname; }

    static class Token { String userId; long expiresAtMillis; }

    static class Person {
        String id, givenName, surname, gender, lifeSpan, defaultPhoto;

        String fullName() {
            return ( nz( givenName ) + " " + nz( surname ) ).trim();
        }
    }

    static class Tree {
        String id, name, description, privacy;
        final Map<String, String> rights = new HashMap<>();          // user id -> rights
        final Map<String, Person> persons = new LinkedHashMap<>();
        final Map<String, Attachment> attachments = new LinkedHashMap<>();
    }

    /** Thrown anywhere while handling a request; becomes an HTTP error reply. */
    @SuppressWarnings( "serial" )
    static class ApiError extends RuntimeException {
        final int status;

        ApiError( int status, String message ) { super( message ); this.status = status; }
    }

    private final Map<String, User> usersByEmail = new HashMap<>();   // key: lower-case email
    private final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Tree> trees = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1000;
    long tokenLifetimeSeconds = 3600;
    boolean uploadRefused;

    // ---- seeding and inspection, for tests ----

    /** Adds an account (given name "Test", surname "User") and returns its id. */
    public synchronized String addUser( String email, String password ) {
        return createUser( email, password, "Test", "User" );
    }

    /** Gives the user the rights ("Owner", "Editor", "Contributor", "Guest", ...) on a new tree. */
    public synchronized String addTree( String email, String name, String rights ) {
        return createTree( user( email ).id, name, null, null, rights );
    }

    /** lifeSpan is shown in name search results, e.g. "1920-1990"; may be null. */
    public synchronized String addPerson( String treeId, String givenName, String surname, String lifeSpan ) {
        Person p = createPerson( existingTree( treeId ), givenName, surname, null );
        p.lifeSpan = lifeSpan;
        return p.id;
    }

    /** A fresh user token for the account, as a login would give. */
    public synchronized String issueToken( String email ) {
        return newToken( user( email ).id );
    }

    /** While true, every file upload answers HTTP 500. */
    public synchronized void setUploadRefused( boolean refused ) {
        uploadRefused = refused;
    }

    /** The tree's name, or null when there is no such tree. */
    public synchronized String treeName( String treeId ) {
        return trees.containsKey( treeId ) ? trees.get( treeId ).name : null;
    }

    /** "Given Surname" of the person, or null when there is no such person. */
    public synchronized String personName( String treeId, String personId ) {
        Person p = existingTree( treeId ).persons.get( personId );
        return p == null ? null : p.fullName();
    }

    /** Attachment id of the person's default photo, or null. */
    public synchronized String defaultPhoto( String treeId, String personId ) {
        Person p = existingTree( treeId ).persons.get( personId );
        return p == null ? null : p.defaultPhoto;
    }

    /** A copy of the attachment (bytes, details, references), or null. */
    public synchronized Attachment attachment( String treeId, String attachmentId ) {
        Attachment a = existingTree( treeId ).attachments.get( attachmentId );
        return a == null ? null : a.copy();
    }

    /** Number of HTTP requests served so far (any path, any outcome). */
    public synchronized int requestCount() {
        return requests.size();
    }

    /** The requests served so far, as "METHOD /path" (query left out). */
    public synchronized List<String> requests() {
        return new ArrayList<>( requests );
    }

    // ---- used by the HTTP side, under the lock ----

    private User user( String email ) {
        User user = usersByEmail.get( email.toLowerCase( Locale.US ) );
        if ( user == null ) {
            throw new IllegalArgumentException( "No user " + email );
        }
        return user;
    }

    void logRequest( String line ) { requests.add( line ); }

    String newId() { return String.valueOf( ++nextId ); }

    String createUser( String email, String password, String givenName, String surname ) {
        String key = email.toLowerCase( Locale.US );
        if ( usersByEmail.containsKey( key ) ) {
            throw new ApiError( 409, "Email already registered: " + email );
        }
        User u = new User();
        u.id = newId();
        u.email = email; u.password = password; u.givenName = givenName; u.surname = surname;
        usersByEmail.put( key, u );
        return u.id;
    }

    /** Returns a new token, or 401 on a wrong email or password. */
    String login( String email, String password ) {
        User u = email == null ? null : usersByEmail.get( email.trim().toLowerCase( Locale.US ) );
        if ( u == null || !u.password.equals( password ) ) {
            throw new ApiError( 401, "Wrong email or password" );
        }
        return newToken( u.id );
    }

    /** Swaps a known token (expired or not) for a new one; the old one stops working. */
    String refresh( String oldToken ) {
        Token old = oldToken == null ? null : tokens.remove( oldToken );
        if ( old == null ) {
            throw new ApiError( 401, "Unknown token" );
        }
        return newToken( old.userId );
    }

    String userIdOfToken( String token ) { return tokens.get( token ).userId; }

    private String newToken( String userId ) {
        Token t = new Token();
        t.userId = userId;
        t.expiresAtMillis = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
        String value = UUID.randomUUID().toString().replace( "-", "" );
        tokens.put( value, t );
        return value;
    }

    /** The user id behind a valid, unexpired token; else 401. */
    String checkUserToken( String token ) {
        Token t = token == null ? null : tokens.get( token );
        if ( t == null ) {
            throw new ApiError( 401, "Missing or unknown user token" );
        }
        if ( System.currentTimeMillis() >= t.expiresAtMillis ) {
            throw new ApiError( 401, "User token expired" );
        }
        return t.userId;
    }

    String createTree( String userId, String name, String description, String privacy, String rights ) {
        Tree t = new Tree();
        t.id = newId();
        t.name = name; t.description = description; t.privacy = privacy;
        t.rights.put( userId, rights );
        trees.put( t.id, t );
        return t.id;
    }

    /** The tree if the user may read it (or change it, when write); else 404 or 403. */
    Tree tree( String userId, String treeId, boolean write ) {
        Tree t = existingTree( treeId );
        String rights = t.rights.get( userId );
        if ( rights == null || ( write && !WRITE_RIGHTS.contains( rights ) ) ) {
            throw new ApiError( 403, "No " + ( write ? "write " : "" ) + "rights on tree " + treeId );
        }
        return t;
    }

    Tree existingTree( String treeId ) {
        return found( trees.get( treeId ), "tree " + treeId );
    }

    static Person person( Tree t, String personId ) {
        return found( t.persons.get( personId ), "person " + personId + " in tree " + t.id );
    }

    static Attachment attachment( Tree t, String attachmentId ) {
        return found( t.attachments.get( attachmentId ), "attachment " + attachmentId + " in tree " + t.id );
    }

    /** The value, or 404 when it is null. */
    static <T> T found( T value, String what ) {
        if ( value == null ) {
            throw new ApiError( 404, "No " + what );
        }
        return value;
    }

    Person createPerson( Tree t, String givenName, String surname, String gender ) {
        Person p = new Person();
        p.id = newId();
        p.givenName = givenName; p.surname = surname; p.gender = gender;
        t.persons.put( p.id, p );
        return p;
    }

    Attachment createAttachment( Tree t, byte[] bytes, String contentType, String uploadName ) {
        Attachment a = new Attachment();
        a.id = newId();
        a.bytes = bytes; a.contentType = contentType; a.uploadName = uploadName;
        t.attachments.put( a.id, a );
        return a;
    }

    /** Removes the attachment with its references, and clears default photos pointing at it. */
    static void deleteAttachment( Tree t, String attachmentId ) {
        attachment( t, attachmentId );
        t.attachments.remove( attachmentId );
        for ( Person p : t.persons.values() ) {
            if ( attachmentId.equals( p.defaultPhoto ) ) {
                p.defaultPhoto = null;
            }
        }
    }

    /** Persons whose full name contains the fragment, those whose given name or surname starts with it first. */
    static List<Person> searchNames( Tree t, String fragment ) {
        String f = fragment.trim().toLowerCase( Locale.US );
        List<Person> starts = new ArrayList<>(), contains = new ArrayList<>();
        for ( Person p : t.persons.values() ) {
            if ( nz( p.givenName ).toLowerCase( Locale.US ).startsWith( f ) || nz( p.surname ).toLowerCase( Locale.US ).startsWith( f ) ) {
                starts.add( p );
            } else if ( p.fullName().toLowerCase( Locale.US ).contains( f ) ) {
                contains.add( p );
            }
        }
        starts.addAll( contains );
        return starts;
    }

    static List<String> searchPlaces( List<String> places, String fragment ) {
        String f = fragment.trim().toLowerCase( Locale.US );
        return places.stream().filter( place -> place.toLowerCase( Locale.US ).contains( f ) ).toList();
    }

    static String nz( String s ) { return s == null ? "" : s; }

    static boolean blank( String s ) { return s == null || s.isBlank(); }
}
