/*
 * Spring component holding three icon catalogues, for servers, instances and databases, each
 * mapping six rule sources to a SourceImages object. All three nested classes share one shape.
 * FEATURE and NONE get a NoneSourceImages built around the enclosing catalogue, and SYSTEM and
 * PROFILE get plain BrokenSourceImages. USER and DEFAULT get private subclasses of
 * BrokenSourceImages that override only the states with their own images. The catalogues are built
 * once when the component is created, and each map is immutable.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
class SqlUiImages
{
   
   /**
    * Returns the server catalogue built at construction, shared by every caller.
    */
   EntryImages server()
   {
      
      return server;
   }
   
   EntryImages instance()
   {
      
      return instance;
   }
   
   EntryImages database()
   {
      
      return database;
   }
   
   private static class ServerImages extends EntryImages
   {
      
      ServerImages()
      {
         
         // ImmutableMap.Builder throws on build if a key was put twice, so each source may appear
         // only once here.
         final ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
         // FEATURE and NONE behave alike, each getting a NoneSourceImages built around this
         // catalogue while its constructor is still running.
         builder.put( TreeUiRule.Source.FEATURE,
                      new NoneSourceImages( this ) );
         // SYSTEM and PROFILE use BrokenSourceImages with no overrides, so they get only its own
         // images.
         builder.put( TreeUiRule.Source.SYSTEM, new BrokenSourceImages() );
         builder.put( TreeUiRule.Source.PROFILE, new BrokenSourceImages() );
         // USER and DEFAULT use the nested subclasses below, which swap in server-specific images
         // for particular states.
         builder.put( TreeUiRule.Source.USER,
                      new UserSourceImages() );
         builder.put( TreeUiRule.Source.DEFAULT,
                      new DefaultSourceImages() );
         builder.put( TreeUiRule.Source.NONE,
                      new NoneSourceImages( this ) );
         sourceMap = builder.build();
      }
      
      @Override
      public UiImage none()
      {
         
         return UiImage.SQL;
      }
      
      @Override
      public UiImage childIncluded()
      {
         
         return UiImage.SQL_CHILD_INCLUDED;
      }
      
      /**
       * A source missing from the map yields null, because ImmutableMap.get returns null for
       * absent keys.
       */
      @Override
      public SourceImages source( final TreeUiRule.Source source )
      {
         
         return sourceMap.get( source );
      }
      
      /**
       * Overrides included and includedChildExcluded. Every other method keeps the behaviour of
       * BrokenSourceImages.
       */
      private static class DefaultSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_DEFAULT_INCLUDED;
         }
         
         @Override
         public UiImage includedChildExcluded()
         {
            
            return UiImage.SQL_DEFAULT_INCLUDED_CHILD_EXCLUDED;
         }
      }
      
      /**
       * Adds an excluded image on top of the two included states, which is the only difference
       * from DefaultSourceImages.
       */
      private static class UserSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_USER_INCLUDED;
         }
         
         @Override
         public UiImage includedChildExcluded()
         {
            
            return UiImage.SQL_USER_INCLUDED_CHILD_EXCLUDED;
         }
         
         @Override
         public UiImage excluded()
         {
            
            return UiImage.SQL_USER_EXCLUDED;
         }
      }
      
      /**
       * Built once in the constructor and never changed afterwards.
       */
      private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;
   }
   
   /**
    * Same layout as ServerImages, with the SQL_INSTANCE images in place of the SQL ones.
    */
   private static class InstanceImages extends EntryImages
   {
      
      InstanceImages()
      {
         
         // Uses the same six keys as ServerImages, so a source lookup behaves alike at the server
         // and instance levels.
         final ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
         builder.put( TreeUiRule.Source.FEATURE,
                      new NoneSourceImages( this ) );
         builder.put( TreeUiRule.Source.SYSTEM, new BrokenSourceImages() );
         builder.put( TreeUiRule.Source.PROFILE, new BrokenSourceImages() );
         builder.put( TreeUiRule.Source.USER,
                      new UserSourceImages() );
         builder.put( TreeUiRule.Source.DEFAULT,
                      new DefaultSourceImages() );
         builder.put( TreeUiRule.Source.NONE,
                      new NoneSourceImages( this ) );
         sourceMap = builder.build();
      }
      
      @Override
      public UiImage none()
      {
         
         return UiImage.SQL_INSTANCE;
      }
      
      @Override
      public UiImage childIncluded()
      {
         
         return UiImage.SQL_INSTANCE_CHILD_INCLUDED;
      }
      
      @Override
      public SourceImages source( final TreeUiRule.Source source )
      {
         
         return sourceMap.get( source );
      }
      
      private static class DefaultSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_INSTANCE_DEFAULT_INCLUDED;
         }
         
         @Override
         public UiImage includedChildExcluded()
         {
            
            return UiImage.SQL_INSTANCE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
         }
      }
      
      /**
       * User rules also get an excluded image here, while DefaultSourceImages has none.
       */
      private static class UserSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_INSTANCE_USER_INCLUDED;
         }
         
         @Override
         public UiImage includedChildExcluded()
         {
            
            return UiImage.SQL_INSTANCE_USER_INCLUDED_CHILD_EXCLUDED;
         }
         
         @Override
         public UiImage excluded()
         {
            
            return UiImage.SQL_INSTANCE_USER_EXCLUDED;
         }
      }
      
      private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;
   }
   
   /**
    * Database catalogue, which differs from the other two in having no child-related images.
    */
   private static class DatabaseImages extends EntryImages
   {
      
      DatabaseImages()
      {
         
         final ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
         builder.put( TreeUiRule.Source.FEATURE,
                      new NoneSourceImages( this ) );
         builder.put( TreeUiRule.Source.SYSTEM, new BrokenSourceImages() );
         builder.put( TreeUiRule.Source.PROFILE, new BrokenSourceImages() );
         builder.put( TreeUiRule.Source.USER,
                      new UserSourceImages() );
         builder.put( TreeUiRule.Source.DEFAULT,
                      new DefaultSourceImages() );
         builder.put( TreeUiRule.Source.NONE,
                      new NoneSourceImages( this ) );
         sourceMap = builder.build();
      }
      
      @Override
      public UiImage none()
      {
         
         return UiImage.SQL_DATABASE;
      }
      
      @Override
      public UiImage childIncluded()
      {
         
         // Asking a database for this state throws UnsupportedOperationException instead of
         // returning an image, so icon selection for databases has to avoid this call.
         throw new UnsupportedOperationException(); // databases have no children
      }
      
      @Override
      public SourceImages source( final TreeUiRule.Source source )
      {
         
         return sourceMap.get( source );
      }
      
      /**
       * Only included is overridden. Unlike the server and instance versions, there is no
       * includedChildExcluded image.
       */
      private static class DefaultSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_DATABASE_DEFAULT_INCLUDED;
         }
      }
      
      /**
       * Overrides included and excluded, but not includedChildExcluded.
       */
      private static class UserSourceImages extends BrokenSourceImages
      {
         
         @Override
         public UiImage included()
         {
            
            return UiImage.SQL_DATABASE_USER_INCLUDED;
         }
         
         @Override
         public UiImage excluded()
         {
            
            return UiImage.SQL_DATABASE_USER_EXCLUDED;
         }
      }
      
      private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;
   }
   
   /**
    * Each catalogue is created once per component, and the getters return these same objects.
    */
   private final ServerImages server = new ServerImages();
   private final InstanceImages instance = new InstanceImages();
   private final DatabaseImages database = new DatabaseImages();
}
