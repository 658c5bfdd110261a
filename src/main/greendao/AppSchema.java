// The app's database schema, version 1. build/prepare.sh runs this file with greendao-generator 3.3.0 on the
// class path; the generator writes DaoMaster, DaoSession, the entities and their DAOs into the folder given.
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;
import org.greenrobot.greendao.generator.ToManyBase;

public class AppSchema {
    /**
     * The whole schema is built in memory first and only generateAll at the end writes files, so a
     * missing output-folder argument fails at args[0] with nothing written.
     */
    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(1,
                "com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities");

        // Categories are created before the entities they list, because link needs both. String
        // columns from entity are nullable, while the notNull int columns here are not.
        Entity grammarCat = entity(schema, "GrammarCat", "title");
        grammarCat.addIntProperty("published").notNull();
        grammarCat.addIntProperty("questions").notNull();
        Entity grammarLesson = entity(schema, "GrammarLesson", "title", "thumbnail", "content");
        likes(grammarLesson);
        // Only this link table gets an autoincrement id; the other two links use a plain id
        // column.
        link(schema, "GrammarCatLesson", grammarCat, grammarLesson, "lessonId", "lessons", true);

        Entity listeningCat = entity(schema, "ListeningCat", "title");
        listeningCat.addIntProperty("published").notNull();
        Entity listeningDialog = entity(schema, "ListeningDialog", "title", "audio", "dialog", "grammars", "vocabularies", "questions");
        Property dialogUpdatedAt = likes(listeningDialog);
        // newest first: DownloadListeningService sends the first dialog's updated_at as max_date
        link(schema, "ListeningCatDialog", listeningCat, listeningDialog, "dialogId", "dialogs", false)
                .orderDesc(dialogUpdatedAt);
        // ListeningQuestion is a standalone table: no link gives any category or dialog a getter
        // for it.
        entity(schema, "ListeningQuestion", "question", "answers", "correct");

        Entity picVocCat = entity(schema, "PicVocCat", "title", "thumbnail");
        picVocCat.addIntProperty("numVoc").notNull();
        picVocCat.addIntProperty("published").notNull();
        Entity picVocVoc = entity(schema, "PicVocVoc", "voc", "audio", "image", "type", "pronunciation", "mean", "examples");
        likes(picVocVoc);
        link(schema, "PicVocCatVoc", picVocCat, picVocVoc, "vocId", "vocs", false);

        Entity idiomCat = entity(schema, "IdiomCat", "title");
        idiomCat.addIntProperty("numIdiom").notNull();
        idiomCat.addIntProperty("published").notNull();
        Entity idiom = entity(schema, "Idiom", "idiom");
        // Idiom gets the same three columns that likes adds but not updated_at, so it does not go
        // through likes.
        idiom.addIntProperty("numb_liked").notNull();
        idiom.addBooleanProperty("liked").notNull();
        idiom.addIntProperty("published").notNull();
        // A nullable long on the idiom itself. No link table or to-many is generated, so IdiomCat
        // has no getter for its idioms and a category's idioms can only be found by this column.
        idiom.addLongProperty("catId");

        new DaoGenerator().generateAll(schema, args[0]);
    }

    private static Entity entity(Schema schema, String name, String... strings) {
        Entity entity = schema.addEntity(name);
        // addIdProperty gives every entity a long primary key named id, ahead of the string
        // columns, which follow in the order passed.
        entity.addIdProperty();
        for (String property : strings) {
            entity.addStringProperty(property);
        }
        return entity;
    }

    /** numb_liked, liked, published and updated_at, as the lessons, dialogs and words have them; returns updated_at. */
    private static Property likes(Entity entity) {
        entity.addIntProperty("numb_liked").notNull();
        entity.addBooleanProperty("liked").notNull();
        entity.addIntProperty("published").notNull();
        // getProperty turns the builder into the Property that orderDesc needs.
        return entity.addDateProperty("updated_at").getProperty();
    }

    /** A link table (id, catId, targetId) that gives the category getX() and resetX() over its targets. */
    private static ToManyBase link(Schema schema, String name, Entity cat, Entity target,
                                   String targetId, String toManyName, boolean autoincrement) {
        Entity link = schema.addEntity(name);
        if (autoincrement) {
            link.addIdProperty().autoincrement();
        } else {
            link.addIdProperty();
        }
        Property catId = link.addLongProperty("catId").getProperty();
        Property targetIdProperty = link.addLongProperty(targetId).getProperty();
        // catId points at the category and the targetId column at the item. The returned to-many
        // lets a caller add an ordering, as the dialogs' link does.
        ToManyBase toMany = cat.addToMany(target, link, catId, targetIdProperty);
        toMany.setName(toManyName);
        return toMany;
    }
}
