/*
 * ApiStub: a stand-in for the online family-tree web API that the app's Retrofit clients talk to
 * (com.jalbetix.shoebox.communication), because the real service can't be had here. It is written
 * from the clients' calls only. Tests and the start command run it in-process (ApiStub.start) on the
 * loopback port that the build points the app at; main runs it alone. All data (accounts, tokens, trees, persons, attachments) is kept in memory
 * and is lost when the process ends.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP side of the stub: binds 127.0.0.1, checks tokens and answers the API paths. The data
 * lives in the StubData this class extends, so stop() followed by restart() keeps it.
 */
public class ApiStub extends StubData {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String JSON = "application/json; charset=utf-8";

    private final Object lifecycle = new Object();
    private final List<String> places = loadPlaces();
    private volatile HttpServer server;
    private volatile int port;

    /** A reply: status, content type and body. */
    private record Reply( int status, String contentType, byte[] body ) {
        static Reply json( JsonElement e ) {
            return new Reply( 200, JSON, GSON.toJson( e ).getBytes( StandardCharsets.UTF_8 ) );
        }

        static Reply text( String type, String s ) {
            return new Reply( 200, type, s.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /** Starts a new, empty stub on 127.0.0.1:port (0 picks a free port). */
    public static ApiStub start( int port ) {
        ApiStub stub = new ApiStub();
        stub.bind( port );
        return stub;
    }

    /** Starts this stub again on the port it had, with the data it had. */
    public void restart() {
        stop();
        bind( port );
    }

    public int port() {
        return port;
    }

    /** E.g. "http://127.0.0.1:8080/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        HttpServer s;
        synchronized ( lifecycle ) {
            s = server;
            server = null;
        }
        if ( s != null ) {
            s.stop( 0 );
        }
    }

    private void bind( int wantedPort ) {
        synchronized ( lifecycle ) {
            if ( server != null ) {
                return;
            }
            try {
                HttpServer s = HttpServer.create( new InetSocketAddress( "127.0.0.1", wantedPort ), 50 );
                s.createContext( "/", this::handle );
                s.start();
                server = s;
                port = s.getAddress().getPort();
            } catch ( IOException e ) {
                throw new UncheckedIOException( "Cannot bind 127.0.0.1:" + wantedPort, e );
            }
        }
    }

    /** Runs the stub alone: java apistub.ApiStub [port], default 8080. Seeds a demo account. */
    public static void main( String[] args ) {
        ApiStub stub = start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8080 );
        stub.addUser( "demo@example.com", "demo" );
        String tree = stub.addTree( "demo@example.com", "Demo Family", "Owner" );
        stub.addPerson( tree, "John", "Smith", "1920-1990" );
        stub.addPerson( tree, "Mary", "Smith", "1925-2001" );
        stub.addTree( "demo@example.com", "Cousins (read only)", "Guest" );
        System.out.println( "API stub on " + stub.baseUrl() + " - demo login demo@example.com / demo, app token " + APP_TOKEN );
        // The server's own thread keeps the process running.
    }

    // ---- request handling ----

    private void handle( HttpExchange ex ) throws IOException {
        Reply reply;
        try ( InputStream in = ex.getRequestBody() ) {
            byte[] body = in.readAllBytes();
            synchronized ( this ) {
                logRequest( ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() );
                reply = dispatch( ex.getRequestMethod().toUpperCase(), segments( ex.getRequestURI().getRawPath() ),
                        query( ex.getRequestURI().getRawQuery() ), body, ex.getRequestHeaders().getFirst( "Content-Type" ) );
            }
        } catch ( ApiError e ) {
            reply = error( e.status, e.getMessage() );
        } catch ( IllegalArgumentException | JsonParseException | IllegalStateException | ClassCastException e ) {
            reply = error( 400, "Bad request: " + e.getMessage() );
        } catch ( RuntimeException e ) {
            reply = error( 500, "Stub failure: " + e );
        }
        ex.getResponseHeaders().set( "Content-Type", reply.contentType() );
        ex.sendResponseHeaders( reply.status(), reply.body().length == 0 ? -1 : reply.body().length );
        try ( OutputStream out = ex.getResponseBody() ) {
            out.write( reply.body() );
        }
    }

    private static Reply error( int status, String message ) {
        String type = status == 401 ? "Unauthorized" : status == 404 ? "NotFound" : "Error";
        return new Reply( status, JSON, GSON.toJson( obj( "Type", type, "Message", message ) ).getBytes( StandardCharsets.UTF_8 ) );
    }

    private Reply dispatch( String m, List<String> seg, Map<String, String> q, byte[] body, String contentType ) {
        String[] c;
        if ( ( c = match( seg, "share/*/*" ) ) != null || ( c = match( seg, "share/*/*/*" ) ) != null ) {
            need( m, "GET" );
            return sharePage( c );
        }
        // The upload URL carries only usertoken and name, no app token.
        if ( ( c = match( seg, "trees/1.0/attachment.file/*" ) ) != null ) {
            need( m, "POST" );
            return upload( c[ 0 ], q, body, contentType );
        }
        if ( !APP_TOKEN.equals( q.get( "apptoken" ) ) ) {
            throw new ApiError( 401, "Missing or wrong app token" );
        }

        // Accounts: app token only.
        if ( match( seg, "users/1.0/signup.json" ) != null ) {
            need( m, "POST" );
            JsonObject o = object( body );
            String email = str( o, "Email" ), password = str( o, "Password" ), given = str( o, "GivenName" ), surname = str( o, "Surname" );
            if ( blank( email ) || blank( password ) || blank( given ) || blank( surname ) ) {
                throw new ApiError( 400, "Email, Password, GivenName and Surname are required" );
            }
            return Reply.json( GSON.toJsonTree( createUser( email.trim(), password, given, surname ) ) );
        }
        if ( match( seg, "users/1.0/login.json" ) != null ) {
            need( m, "POST" );
            JsonObject o = object( body );
            return tokenReply( login( str( o, "Username" ), str( o, "Password" ) ) );
        }
        if ( match( seg, "users/1.0/refresh.json" ) != null ) {
            need( m, "POST" );
            return tokenReply( refresh( str( object( body ), "Token" ) ) );
        }

        // Everything else acts for a user.
        String user = checkUserToken( q.get( "usertoken" ) );

        if ( match( seg, "trees/1.0/trees.json" ) != null ) {
            need( m, "GET", "PUT" );
            if ( m.equals( "GET" ) ) {
                JsonArray list = new JsonArray();
                for ( Tree t : trees.values() ) {
                    if ( t.rights.containsKey( user ) ) {
                        list.add( obj( "TreeId", t.id, "Name", t.name, "TreeRights", t.rights.get( user ) ) );
                    }
                }
                return Reply.json( list );
            }
            JsonObject o = object( body );
            if ( blank( str( o, "Name" ) ) ) {
                throw new ApiError( 400, "Name is required" );
            }
            String id = createTree( user, str( o, "Name" ), str( o, "Description" ), str( o, "PrivacySetting" ), "Owner" );
            return Reply.json( GSON.toJsonTree( id ) );
        }
        if ( ( c = match( seg, "trees/1.0/trees.json/*/persons" ) ) != null ) {
            need( m, "PUT" );
            Tree t = tree( user, c[ 0 ], true );
            JsonObject o = object( body );
            if ( blank( str( o, "GivenName" ) ) && blank( str( o, "Surname" ) ) ) {
                throw new ApiError( 400, "GivenName or Surname is required" );
            }
            return Reply.json( GSON.toJsonTree( createPerson( t, str( o, "GivenName" ), str( o, "Surname" ), str( o, "Gender" ) ).id ) );
        }
        if ( ( c = match( seg, "trees/1.0/trees.json/*/persons/*" ) ) != null ) {
            need( m, "GET", "POST" );
            Tree t = tree( user, c[ 0 ], m.equals( "POST" ) );
            Person p = person( t, c[ 1 ] );
            if ( m.equals( "POST" ) ) {
                JsonObject photo = object( body ).getAsJsonObject( "DefaultPhoto" );
                if ( photo == null ) {
                    throw new ApiError( 400, "DefaultPhoto is required" );
                }
                p.defaultPhoto = attachment( t, str( photo, "AttachmentId" ) ).id;
                return ok();
            }
            return Reply.json( obj( "PersonId", p.id, "Name", p.fullName(), "GivenName", p.givenName, "Surname", p.surname,
                    "Gender", p.gender, "Date", nz( p.lifeSpan ), "DefaultPhoto", p.defaultPhoto == null ? null : obj( "AttachmentId", p.defaultPhoto ) ) );
        }
        if ( ( c = match( seg, "trees/1.0/trees.json/*/persons/*/attachments" ) ) != null ) {
            need( m, "PUT" );
            Tree t = tree( user, c[ 0 ], true );
            Person p = person( t, c[ 1 ] );
            addReference( attachment( t, str( object( body ), "AttachmentId" ) ), p.id );
            return ok();
        }
        if ( ( c = match( seg, "trees/1.0/trees.json/*/attachments/*" ) ) != null ) {
            need( m, "POST", "DELETE" );
            Tree t = tree( user, c[ 0 ], true );
            if ( m.equals( "DELETE" ) ) {
                deleteAttachment( t, c[ 1 ] );
            } else {
                setDetails( attachment( t, c[ 1 ] ), object( body ) );
            }
            return ok();
        }
        if ( ( c = match( seg, "trees/1.0/trees.json/*/attachments/*/references" ) ) != null ) {
            need( m, "POST" );
            Tree t = tree( user, c[ 0 ], true );
            Attachment a = attachment( t, c[ 1 ] );
            JsonElement e = parse( body );
            if ( !e.isJsonArray() ) {
                throw new ApiError( 400, "Expected a list of persons" );
            }
            List<String> ids = new ArrayList<>();
            for ( JsonElement item : e.getAsJsonArray() ) {
                ids.add( person( t, item.isJsonObject() ? str( item.getAsJsonObject(), "PersonId" ) : null ).id );
            }
            ids.forEach( id -> addReference( a, id ) );
            return ok();
        }
        if ( ( c = match( seg, "authorities/1.0/nameauthority.json/*/names/*" ) ) != null ) {
            need( m, "GET" );
            JsonArray list = new JsonArray();
            for ( Person p : searchNames( tree( user, c[ 0 ], false ), c[ 1 ] ) ) {
                list.add( obj( "Name", p.fullName(), "PersonId", p.id, "Date", nz( p.lifeSpan ), "HasDefaultPhoto", p.defaultPhoto != null ) );
            }
            return Reply.json( list );
        }
        if ( ( c = match( seg, "authorities/1.0/placeauthority.json/places/*" ) ) != null ) {
            need( m, "GET" );
            List<String> found = searchPlaces( places, c[ 0 ] );
            JsonArray list = new JsonArray();
            for ( String place : found.isEmpty() ? List.of( "Nothing found: " + c[ 0 ] ) : found ) {
                list.add( obj( "Place", place, "Separator", ", " ) );
            }
            return Reply.json( list );
        }
        if ( ( c = match( seg, "community/1.0/SocialMediaSharing.json/Trees/*/Attachments/*/share" ) ) != null ) {
            need( m, "GET" );
            Tree t = tree( user, c[ 0 ], false );
            return shareUrl( t.id, attachment( t, c[ 1 ] ).id );
        }
        if ( ( c = match( seg, "community/1.0/SocialMediaSharing.json/Trees/*/persons/*/Attachments/*/share" ) ) != null ) {
            need( m, "GET" );
            Tree t = tree( user, c[ 0 ], false );
            return shareUrl( t.id, person( t, c[ 1 ] ).id, attachment( t, c[ 2 ] ).id );
        }
        throw new ApiError( 404, "No such API path" );
    }

    private Reply tokenReply( String token ) {
        return Reply.json( obj( "Token", token, "ExpiresIn", tokenLifetimeSeconds, "UserId", userIdOfToken( token ) ) );
    }

    /** Raw image bytes, or the first part of a multipart/form-data body. Replies <string>ID</string>. */
    private Reply upload( String treeId, Map<String, String> q, byte[] body, String contentType ) {
        if ( uploadRefused ) {
            throw new ApiError( 500, "Upload refused (setUploadRefused)" );
        }
        Tree t = tree( checkUserToken( q.get( "usertoken" ) ), treeId, true );
        String type = contentType == null ? "application/octet-stream" : contentType;
        if ( type.toLowerCase().startsWith( "multipart/" ) && type.contains( "boundary=" ) ) {
            String boundary = type.substring( type.indexOf( "boundary=" ) + 9 ).split( ";" )[ 0 ].replace( "\"", "" ).trim();
            String[] part = new String[ 1 ];
            body = firstPart( body, boundary, part );
            type = part[ 0 ] != null ? part[ 0 ] : "application/octet-stream";
        }
        if ( body.length == 0 ) {
            throw new ApiError( 400, "Empty upload" );
        }
        Attachment a = createAttachment( t, body, type, q.get( "name" ) );
        return Reply.text( "text/xml; charset=utf-8", "<string>" + a.id + "</string>" );
    }

    /** The content of the first part; its Content-Type goes into typeOut[0] when given. */
    private static byte[] firstPart( byte[] body, String boundary, String[] typeOut ) {
        String text = new String( body, StandardCharsets.ISO_8859_1 );   // one char per byte
        int start = text.indexOf( "--" + boundary );
        int headersEnd = start < 0 ? -1 : text.indexOf( "\r\n\r\n", start );
        if ( headersEnd < 0 ) {
            throw new ApiError( 400, "Malformed multipart body" );
        }
        for ( String line : text.substring( start, headersEnd ).split( "\r\n" ) ) {
            if ( line.toLowerCase().startsWith( "content-type:" ) ) {
                typeOut[ 0 ] = line.substring( 13 ).trim();
            }
        }
        int end = text.indexOf( "\r\n--" + boundary, headersEnd + 4 );
        return Arrays.copyOfRange( body, headersEnd + 4, end < 0 ? body.length : end );
    }

    /** Merges the details: fields absent (or null) in the body keep their value. */
    private static void setDetails( Attachment a, JsonObject o ) {
        JsonElement place = o.get( "Place" );
        a.name = keep( a.name, str( o, "Name" ) );
        a.description = keep( a.description, str( o, "Description" ) );
        a.date = keep( a.date, str( o, "Date" ) );
        a.place = keep( a.place, place != null && place.isJsonObject() ? str( place.getAsJsonObject(), "Name" ) : str( o, "Place" ) );
        a.subCategory = keep( a.subCategory, str( o, "SubCategory" ) );
        a.category = keep( a.category, str( o, "Category" ) );
    }

    private static String keep( String old, String value ) {
        return value != null ? value : old;
    }

    private static void addReference( Attachment a, String personId ) {
        if ( !a.references.contains( personId ) ) {
            a.references.add( personId );
        }
    }

    private Reply shareUrl( String... ids ) {
        return Reply.json( obj( "Url", baseUrl() + "share/" + String.join( "/", ids ) ) );
    }

    /** A tiny public page for a share URL: /share/{treeId}/{attachmentId} or /share/{treeId}/{personId}/{attachmentId}. */
    private Reply sharePage( String[] ids ) {
        Tree t = existingTree( ids[ 0 ] );
        Attachment a = attachment( t, ids[ ids.length - 1 ] );
        String who = ids.length == 3 ? " of " + person( t, ids[ 1 ] ).fullName() : "";
        String title = ( a.name != null ? a.name : "Photo " + a.id ) + who;
        String html = "<!DOCTYPE html><html><head><title>" + escape( title ) + "</title></head><body><h1>"
                + escape( title ) + "</h1><p>" + escape( nz( a.description ) ) + "</p><p>Tree: " + escape( nz( t.name ) ) + "</p></body></html>";
        return Reply.text( "text/html; charset=utf-8", html );
    }

    private static String escape( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static Reply ok() {
        return Reply.json( GSON.toJsonTree( true ) );
    }

    // ---- small helpers ----

    /** A JSON object from name, value pairs (values: String, Number, Boolean, JsonElement or null). */
    private static JsonObject obj( Object... pairs ) {
        JsonObject o = new JsonObject();
        for ( int i = 0; i < pairs.length; i += 2 ) {
            o.add( ( String )pairs[ i ], pairs[ i + 1 ] instanceof JsonElement e ? e : GSON.toJsonTree( pairs[ i + 1 ] ) );
        }
        return o;
    }

    private static void need( String method, String... allowed ) {
        if ( !Arrays.asList( allowed ).contains( method ) ) {
            throw new ApiError( 405, method + " not allowed here" );
        }
    }

    /** Non-empty, percent-decoded path segments, so trailing and doubled slashes don't matter. */
    private static List<String> segments( String rawPath ) {
        List<String> out = new ArrayList<>();
        for ( String s : rawPath.split( "/" ) ) {
            if ( !s.isEmpty() ) {
                out.add( URLDecoder.decode( s.replace( "+", "%2B" ), StandardCharsets.UTF_8 ) );
            }
        }
        return out;
    }

    private static Map<String, String> query( String rawQuery ) {
        Map<String, String> out = new HashMap<>();
        if ( rawQuery != null ) {
            for ( String pair : rawQuery.split( "&" ) ) {
                int eq = pair.indexOf( '=' );
                String key = eq < 0 ? pair : pair.substring( 0, eq );
                out.put( URLDecoder.decode( key, StandardCharsets.UTF_8 ), eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
            }
        }
        return out;
    }

    /** Matches segments against a pattern with * for ids; literal parts ignore case. Returns the ids, or null. */
    private static String[] match( List<String> seg, String pattern ) {
        String[] parts = pattern.split( "/" );
        if ( parts.length != seg.size() ) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for ( int i = 0; i < parts.length; i++ ) {
            if ( parts[ i ].equals( "*" ) ) {
                ids.add( seg.get( i ) );
            } else if ( !parts[ i ].equalsIgnoreCase( seg.get( i ) ) ) {
                return null;
            }
        }
        return ids.toArray( new String[ 0 ] );
    }

    private static JsonElement parse( byte[] body ) {
        JsonElement e = new JsonParser().parse( new String( body, StandardCharsets.UTF_8 ) );
        return e == null ? JsonNull.INSTANCE : e;
    }

    private static JsonObject object( byte[] body ) {
        JsonElement e = parse( body );
        if ( !e.isJsonObject() ) {
            throw new ApiError( 400, "Expected a JSON object body" );
        }
        return e.getAsJsonObject();
    }

    /** The field as a string, or null when absent or null. */
    private static String str( JsonObject o, String field ) {
        JsonElement e = o.get( field );
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static List<String> loadPlaces() {
        InputStream in = ApiStub.class.getResourceAsStream( "/apistub/places.txt" );
        if ( in == null ) {
            throw new IllegalStateException( "apistub/places.txt is not on the class path (add stubs/api/resources)" );
        }
        try ( in ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 ).lines().map( String::trim )
                    .filter( line -> !line.isEmpty() && !line.startsWith( "#" ) ).toList();
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
