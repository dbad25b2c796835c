/*
 * Wraps a Spring MongoTemplate so callers can store, change, delete and read documents in a named
 * collection using org.json objects instead of mapped entity classes. Writes turn each JSONObject
 * into a Map before handing it to the template, and reads wrap the returned Maps back into a
 * JSONObject or JSONArray. Id-based operations get their queries from the nested SimpleQuery
 * helper, while the Criteria overloads wrap a condition the caller built in a plain Query.
 */
package com.af.v4.system.common.mongodb.service;

import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class MongodbService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongodbService.class);

    private final MongoTemplate mongoTemplate;

    public MongodbService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public String save(JSONObject value, String collectionName) {
        Map<String, Object> result = mongoTemplate.save(value.toMap(), collectionName);
        // The saved map comes back with _id filled in, so a generated ObjectId is returned in its
        // string form.
        return result.get("_id").toString();
    }

    /**
     * Saves items one by one with no transaction, so a failure leaves earlier items stored. Every
     * item must be a JSONObject. Unlike the single save, the result holds each _id as stored (an
     * ObjectId where MongoDB generated it) rather than a string.
     */
    public JSONArray save(JSONArray value, String collectionName) {
        JSONArray resultIds = new JSONArray(value.length());
        value.forEach(item -> {
            Map<String, Object> result = mongoTemplate.save(((JSONObject) item).toMap(), collectionName);
            resultIds.put(result.get("_id"));
        });
        return resultIds;
    }

    public Long update(String id, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        // Each top-level key becomes a $set, so fields not named stay as they are; for example
        // {"status":"done"} changes only status, while a nested object replaces that whole
        // subfield.
        updateContent.toMap().forEach(update::set);

        UpdateResult updateResult = mongoTemplate.updateMulti(SimpleQuery.byId(id), update, collectionName);
        // This counts modified documents, so a match that already holds the same values yields 0.
        return updateResult.getModifiedCount();
    }

    public Long update(Criteria criteria, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        updateContent.toMap().forEach(update::set);

        // Every document matching the criteria gets the same $set.
        UpdateResult updateResult = mongoTemplate.updateMulti(new Query(criteria), update, collectionName);
        return updateResult.getModifiedCount();
    }

    public Long removeOne(String id, String collectionName) {
        DeleteResult result = mongoTemplate.remove(SimpleQuery.byId(id), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long removeByIds(JSONArray ids, String collectionName) {
        // An empty array builds an empty $in, which matches nothing, so 0 is deleted.
        DeleteResult result = mongoTemplate.remove(SimpleQuery.byIds(ids.toList()), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long remove(Criteria criteria, String collectionName) {
        DeleteResult result = mongoTemplate.remove(new Query(criteria), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public JSONObject findOne(String id, String collectionName) {
        return new JSONObject(mongoTemplate.findById(id, Map.class, collectionName));
    }

    public JSONArray findByIds(JSONArray ids, String collectionName) {
        return new JSONArray(mongoTemplate.find(SimpleQuery.byIds(ids.toList()), Map.class, collectionName));
    }

    public JSONArray find(Criteria criteria, String collectionName) {
        return new JSONArray(mongoTemplate.find(new Query(criteria), Map.class, collectionName));
    }

    public static class SimpleQuery {

        public static Query byId(String id) {
            return new Query(Criteria.where("_id").is(id));
        }

        public static Query byIds(Collection<?> ids) {
            // Ids are compared as given, so the element types must match how _id is stored.
            return new Query(Criteria.where("_id").in(ids));
        }
    }
}
