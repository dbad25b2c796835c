/*
 * Tests the Mongo service against an in-memory Mongo server that is started once for the whole
 * class. A Spring context gets a MongoTemplate bound to database "test" and then scans the
 * package, so the service bean is built on that template. Each test writes to its own collection
 * name, so tests sharing the one server never see each other's documents.
 */
package com.af.v4.system.common.mongodb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

class MongodbServiceTest {

    private static MongoServer server;
    private static MongoClient client;
    private static AnnotationConfigApplicationContext context;
    private static MongodbService service;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        server.bind();
        client = MongoClients.create(server.getConnectionString());
        context = new AnnotationConfigApplicationContext();
        // The template is registered before refresh so that scanned beans needing a MongoTemplate
        // can be wired to it.
        context.registerBean(MongoTemplate.class, () -> new MongoTemplate(client, "test"));
        context.scan("com.af.v4.system.common.mongodb");
        context.refresh();
        service = context.getBean(MongodbService.class);
    }

    @AfterAll
    static void stop() {
        // Teardown runs in reverse order of setup: the context stops first, while the client it
        // uses is still open, and the server goes last.
        context.close();
        client.close();
        server.shutdownNow();
    }

    @Test
    void savesOneAndFindsItById() {
        String id = service.save(new JSONObject("{\"name\":\"Ann\",\"age\":30}"), "one");

        JSONObject found = service.findOne(id, "one");
        assertEquals("Ann", found.getString("name"));
        assertEquals(30, found.getInt("age"));
        // A freshly generated ObjectId matches no stored document, and findOne returns an empty
        // object in that case.
        assertTrue(service.findOne(new ObjectId().toString(), "one").isEmpty());
        // When the document already carries an _id, save returns that value.
        assertEquals("k1", service.save(new JSONObject("{\"_id\":\"k1\",\"n\":1}"), "one"));
    }

    @Test
    void savesAnArrayAndFindsItByIds() {
        JSONArray ids = service.save(new JSONArray("[{\"n\":1},{\"n\":2}]"), "many");

        assertEquals(2, ids.length());
        JSONArray found = service.findByIds(new JSONArray().put(ids.get(0).toString()).put(ids.get(1).toString()), "many");
        assertEquals(2, found.length());
        // Ids come back in the same order as the input documents.
        assertEquals("[\"k2\",\"k3\"]", service.save(new JSONArray("[{\"_id\":\"k2\"},{\"_id\":\"k3\"}]"), "many").toString());
    }

    @Test
    void updatesByIdSettingEachTopLevelKeyWhole() {
        String id = service.save(new JSONObject("{\"address\":{\"city\":\"A\",\"zip\":\"1\"},\"age\":30}"), "byId");
        JSONObject content = new JSONObject("{\"address\":{\"city\":\"B\"}}");

        // Each top-level key is set whole, so the nested "zip" is dropped and "age" is left
        // untouched.
        assertEquals(1L, service.update(id, content, "byId"));
        JSONObject found = service.findOne(id, "byId");
        assertEquals("B", found.getJSONObject("address").getString("city"));
        assertFalse(found.getJSONObject("address").has("zip"));
        assertEquals(30, found.getInt("age"));
        // Repeating the same update returns 0, so the count is of modified documents, not matched
        // ones.
        assertEquals(0L, service.update(id, content, "byId"));
    }

    @Test
    void updatesAndFindsEveryMatchOfACriteria() {
        service.save(new JSONArray("[{\"g\":\"x\"},{\"g\":\"x\"},{\"g\":\"y\"}]"), "byCriteria");

        // Two of the three saved documents have g equal to "x".
        assertEquals(2L, service.update(Criteria.where("g").is("x"), new JSONObject("{\"done\":true}"), "byCriteria"));
        assertEquals(2, service.find(Criteria.where("done").is(true), "byCriteria").length());
    }

    @Test
    void removesByIdByIdsAndByCriteria() {
        JSONArray ids = service.save(new JSONArray("[{\"g\":1},{\"g\":1},{\"g\":1},{\"g\":2},{\"g\":2}]"), "removed");

        assertEquals(1L, service.removeOne(ids.get(0).toString(), "removed"));
        // An empty id array removes nothing.
        assertEquals(0L, service.removeByIds(new JSONArray(), "removed"));
        assertEquals(2L, service.removeByIds(new JSONArray().put(ids.get(1).toString()).put(ids.get(2).toString()), "removed"));
        assertEquals(2L, service.remove(Criteria.where("g").is(2), "removed"));
        // An empty Criteria matches every document; 1 + 2 + 2 removals leave none of the five.
        assertTrue(service.find(new Criteria(), "removed").isEmpty());
    }
}
