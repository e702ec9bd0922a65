/*
 * Wraps the app's ORMLite-backed SQLite database behind one shared instance, created by init and
 * reached through getInstance. Writes come in two styles. The type-dispatched create, update and
 * delete calls accept six entity classes and report success as a boolean. The generic calls pick a
 * DAO from the runtime class and throw SQLException. Batch writes open a transaction on the
 * helper's writable database and run their DAO calls inside it. Many queries are scoped to
 * AppSettings.userConnected, so a user must be set first, and many reads swallow SQLException and
 * return null, false or -1.
 */
package cd.eteyeloapp.vbgcollect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.entities.Area;
import cd.eteyeloapp.vbgcollect.entities.AreaType;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.FormVictim;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.Utilisateur;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.entities.mock.InitializationData;
import cd.eteyeloapp.vbgcollect.helper.FormState;
import cd.eteyeloapp.vbgcollect.helper.FormType;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * T is not bound to any entity and the shared instance is raw, so the casts to T in getById,
 * getByColumn and createList are unchecked and never fail inside this class.
 */
public class DatabaseManager<T> {
	/**
	 * Log tag used by updateSaveFormValues; it carries DatabaseHelper's simple name, not this
	 * class's.
	 */
	public static final String TAG = DatabaseHelper.class.getSimpleName();

	private DatabaseHelper helper;
	/**
	 * Written by every init call; getInstance reads it when it has to build the instance lazily.
	 */
	static Context context;

	/**
	 * Created once and never replaced, so a later init with another context keeps the first
	 * helper.
	 */
	private static DatabaseManager instance;

	/**
	 * Call at startup before any other access. The context is stored even when the instance
	 * already exists, but the helper keeps the context it was first built with.
	 */
	public static void init(Context context) {
		DatabaseManager.context = context;
		if (null == instance) {
			instance = new DatabaseManager<>(context);
		}
	}

	/**
	 * Builds the instance from the static context if init has not run; that field is then still
	 * null unless something else set it.
	 */
	public static DatabaseManager getInstance() {

		if (instance == null)
			instance = new DatabaseManager<>(context);

		return instance;
	}

	/**
	 * Private, so instances come only from init or getInstance; the helper built here serves the
	 * whole lifetime of the instance.
	 */
	private DatabaseManager(Context context) {
		helper = new DatabaseHelper(
				context);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * Checks the database file at a fixed app-private path, without going through the helper or
	 * the context.
	 */
	public static boolean isFileExiste() {
		return new File("/data/data/cd.eteyeloapp.vbgcollect/databases/vbg.db").exists();
	}

	/**
	 * Removes every row of the entity's table but keeps the table; an SQLException is printed and
	 * swallowed, so the caller cannot tell that the clear failed.
	 */
	public void viderTable(Class<T> clazz) {
		ConnectionSource connectionSource = getHelper().getConnectionSource();
		try {
			TableUtils.clearTable(connectionSource, clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the database file is present: it deletes each direct child of the databases
	 * folder, then the folder itself, without checking the result of any delete.
	 */
	public static void supprimerFileDataBase() {
		if (isFileExiste()) {
			File file = new File("/data/data/cd.eteyeloapp.vbgcollect/databases/");
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children)
						child.delete();
					// File.delete removes a directory only when it is empty, so the folder goes
					// only if every child was removed first.
					file.delete();
				} else
					file.delete();
			}
		}

	}

	/**
	 * Returns null instead of throwing if the helper cannot supply a connection source.
	 */
	public ConnectionSource getConnectionSource() {
		ConnectionSource connexion = null;
		try {
			connexion = getHelper().getConnectionSource();
		} catch (Exception e) {
		}

		return connexion;
	}

	/**
	 * Inserts one entity through the DAO of its runtime type. Only Form, FormField, FormValues,
	 * GroupField, Utilisateur and ValeurPredefinie are handled; any other class, such as Folder or
	 * Victim, throws. A null entity gives false, and an SQLException is printed and turned into
	 * false.
	 */
	public boolean create(Object entity) throws Exception {
		if (entity == null) {
			return false;
		}

		// /////////////// Pour Form ////////////////
		if (entity instanceof Form) {
			try {
				// Dao.create returns the number of rows inserted, so true means at least one row
				// went in.
				int i = getHelper().getFormDao().create((Form) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormField ////////////////
		else if (entity instanceof FormField) {
			try {
				int i = getHelper().getFormFieldDao().create((FormField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormValues ////////////////
		else if (entity instanceof FormValues) {
			try {
				int i = getHelper().getFormValuesDao().create((FormValues) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour GroupField ////////////////
		else if (entity instanceof GroupField) {
			try {
				int i = getHelper().getGroupFieldDao().create((GroupField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour Utilisateur ////////////////
		else if (entity instanceof Utilisateur) {
			try {
				int i = getHelper().getUtilisateursDao().create((Utilisateur) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour ValeurPredefinie ////////////////
		else if (entity instanceof ValeurPredefinie) {
			try {
				int i = getHelper().getValeurPredefinieDao()
						.create((ValeurPredefinie) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		else {
			// Unsupported types throw rather than return false, so callers must catch Exception,
			// as syncTheData does.
			throw new Exception("/!\\ Impossible de créer un objet de ce type \""
					+ entity.getClass().getSimpleName() + "\"");
		}

	}

	/**
	 * Upserts a whole list in one transaction, choosing the branch from the class of the first
	 * element. Returns false when the argument is not a List, is empty, the database is null, or
	 * the first element's class has no branch (Utilisateur, for one). An SQLException from
	 * createOrUpdate escapes after the transaction is rolled back.
	 */
	public boolean createList(Object entities) throws Exception {
		// Taken from the shared instance; the DAO writes below go through the same helper, so they
		// run on this database and join its transaction.
		SQLiteDatabase db = getInstance().getHelper().getWritableDatabase();

		if (entities instanceof List<?>) {

			List<?> list = (List<?>) entities;

			if (list.size() > 0) {

				// Only the first element is inspected. Every element must share its class, because
				// the typed loop casts each one and a different class throws ClassCastException,
				// which rolls the batch back.
				if (list.get(0) instanceof Folder) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<Folder> folders = (List<Folder>) list;

							for (Folder folder : folders) {
								// createOrUpdate inserts a row whose id is null or not yet stored
								// and updates one whose id exists, so loading the same list twice
								// replaces rows instead of duplicating them.
								createOrUpdate((T) folder)
										.getNumLinesChanged();
							}

							// Reached only when every element was written; endTransaction then
							// commits, and on any earlier exception it rolls back the whole batch.
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						// true means the batch was committed; it says nothing about how many rows
						// actually changed.
						return true;
					}

				} else if (list.get(0) instanceof Form) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<Form> forms = (List<Form>) list;

							for (Form form : forms) {
								createOrUpdate((T) form)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				} else if (list.get(0) instanceof FormField) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<FormField> formFields = (List<FormField>) list;

							for (FormField formField : formFields) {
								createOrUpdate((T) formField)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				} else if (list.get(0) instanceof FormValues) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<FormValues> formValuesList = (List<FormValues>) list;

							for (FormValues formValues : formValuesList) {
								createOrUpdate((T) formValues)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				} else if (list.get(0) instanceof FormVictim) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<FormVictim> formVictims = (List<FormVictim>) list;

							for (FormVictim formVictim : formVictims) {
								createOrUpdate((T) formVictim)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				} else if (list.get(0) instanceof GroupField) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<GroupField> groupFields = (List<GroupField>) list;

							for (GroupField groupField : groupFields) {
								createOrUpdate((T) groupField)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				} else if (list.get(0) instanceof ValeurPredefinie) {

					if (db != null) {
						db.beginTransaction();
						try {
							List<ValeurPredefinie> valeursPredefinies = (List<ValeurPredefinie>) list;

							for (ValeurPredefinie valeurPredefinie : valeursPredefinies) {
								createOrUpdate((T) valeurPredefinie)
										.getNumLinesChanged();
							}

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						return true;
					}

				}else if (list.get(0) instanceof Victim) {

                    if (db != null) {
                        db.beginTransaction();
                        try {
                            List<Victim> victims = (List<Victim>) list;

                            for (Victim victim : victims) {
                                createOrUpdate((T) victim).getNumLinesChanged();
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        return true;
                    }

                }else if (list.get(0) instanceof Area) {

                    if (db != null) {
                        db.beginTransaction();
                        try {
                            List<Area> areas = (List<Area>) list;

                            for (Area area : areas) {
                                createOrUpdate((T) area)
                                        .getNumLinesChanged();
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        return true;
                    }

                }else if (list.get(0) instanceof AreaType) {

                    if (db != null) {
                        db.beginTransaction();
                        try {
                            List<AreaType> areaTypes = (List<AreaType>) list;

                            for (AreaType areaType : areaTypes) {
                                createOrUpdate((T) areaType).getNumLinesChanged();
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        return true;
                    }

                }
			} else
				return false;

		} else
			return false;

		// Reached when db is null for a recognised type, or when the first element's class matches
		// no branch.
		return false;
	}

	/**
	 * Deletes the FormValues of one FormVictim whose field belongs to the given group. Returns true
	 * even when nothing matched, because the query yields an empty list rather than null.
	 */
	public boolean deleteFormValuesOfGroupField(String idGroupField,
			String idFormVictim) {

		try {
			QueryBuilder<FormField, String> requeteFormField = getHelper()
					.getFormFieldDao().queryBuilder();
			QueryBuilder<FormValues, String> requete = getHelper()
					.getFormValuesDao().queryBuilder();

			// This condition sits on the FormField builder; join merges it into the FormValues
			// query, so only values whose field belongs to idGroupField are kept.
			requeteFormField.where().eq("ID_GROUP_FIELD",
					idGroupField);
			requete.join(requeteFormField);

			// The victim filter is added after the join and tests a FormValues column.
			List<FormValues> listFormValues = requete.where()
					.eq("ID_FORM_VICTIM", idFormVictim)
					.query();
			if (null != listFormValues) {
				SQLiteDatabase db = getInstance().getHelper()
						.getWritableDatabase();
				if (db != null) {
					db.beginTransaction();
					try {
						// Rows are deleted one at a time inside the transaction; a failing delete
						// skips setTransactionSuccessful, rolls back every deletion and ends in
						// false through the catch below.
						for (FormValues formValues : listFormValues) {
							getHelper().getFormValuesDao().delete(formValues);
						}

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					return true ;
				} else {
					return false ;
				}
			}
			else {
                return false ;
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Replaces the stored values of one FormVictim. For each given value it deletes the rows with
	 * the same field and victim, then upserts the given objects, all in one transaction. Returns
	 * true only after commit, and an SQLException propagates after rollback. Each value needs a
	 * non-null idFormField, or a NullPointerException also rolls back.
	 */
	public boolean updateSaveFormValues(String idFormVictim, List<FormValues> listFormValues) throws SQLException {
		boolean result = false;

		SQLiteDatabase db = getInstance().getHelper().getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				Dao<FormValues, String> dao = getHelper().getDao(FormValues.class);
				DeleteBuilder<FormValues, String> deleteBuilder = dao.deleteBuilder();

				// on supprime l'ancienne valeur de la table FormValues

				for (FormValues formValues : listFormValues) {
					// Each where() call replaces the previous condition, so every pass deletes
					// only the rows of this value's field for idFormVictim. The value's own victim
					// link is not consulted, so the objects being saved should point to that same
					// victim.
					deleteBuilder.where()
							.eq("ID_FORM_FIELD", formValues.getIdFormField().getId())
							.and().eq("ID_FORM_VICTIM", idFormVictim);
					int nbline = deleteBuilder.delete() ;
					boolean deletResult = nbline > 0;
					// The count is only logged; a value with no earlier row deletes nothing and
					// still continues.
					Log.d(TAG, "deleted :" + deletResult);
				}


				final List<FormValues> listForm = new ArrayList<>();
				for (FormValues formValues : listFormValues) {
					listForm.addAll(dao.queryBuilder().where()
							.eq("ID_FORM_FIELD",
									formValues.getIdFormField().getId())
									.and().eq("ID_FORM_VICTIM", idFormVictim).query());
				}

				//on sauvegarde la nouvelle valeur

				for (FormValues formValues : listFormValues) {
					// After the delete, a value carrying the id of a removed row has no stored
					// match, so createOrUpdate inserts it again rather than updating it.
					int nbres = dao.createOrUpdate(formValues).getNumLinesChanged();
					boolean saveResult = nbres > 0;
					Log.d(TAG, "saved :" + saveResult);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			result = true;

		} else {
			return false ;
		}

		return result;
	}

	/**
	 * Runs the same delete-then-upsert cycle as the overload above, but each old row is matched
	 * only by its CODE, whatever its field or victim.
	 */
	public boolean updateSaveFormValues(
			List<FormValues> listFormValues) throws SQLException {
		boolean result = false;

		SQLiteDatabase db = getInstance().getHelper().getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				Dao<FormValues, String> dao = getHelper().getDao(FormValues.class);
				DeleteBuilder<FormValues, String> deleteBuilder = dao
						.deleteBuilder();

				for (FormValues formValues : listFormValues) {
					deleteBuilder.where()
							.eq("CODE",
									formValues.getCode());
					deleteBuilder.delete();
				}

				final List<FormValues> listForm = new ArrayList<>();
				for (FormValues formValues : listFormValues) {
					listForm.addAll(dao
							.queryBuilder()
							.where()
							.eq("CODE",
									formValues.getCode()).query());
				}

				for (FormValues formValues : listFormValues) {
					dao.createOrUpdate(formValues).getNumLinesChanged();
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			result = true;

		} else {
			return false ;
		}

		return result;
	}

	/**
	 * Deletes the row whose id matches the entity, using the DAO of its runtime type. Returns
	 * false when no row matched, the entity is null, or an SQLException occurs. Accepts the same
	 * six classes as create; any other class throws.
	 */
	public boolean delete(Object entity) throws Exception {
		if (entity == null) {
			return false;
		}

		// /////////////// Pour Form ////////////////
		if (entity instanceof Form) {
			try {
				int i = getHelper().getFormDao().delete((Form) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormField ////////////////
		else if (entity instanceof FormField) {
			try {
				int i = getHelper().getFormFieldDao().delete((FormField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormValues ////////////////
		else if (entity instanceof FormValues) {
			try {
				int i = getHelper().getFormValuesDao().delete((FormValues) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour GroupField ////////////////
		else if (entity instanceof GroupField) {
			try {
				int i = getHelper().getGroupFieldDao().delete((GroupField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour Utilisateur ////////////////
		else if (entity instanceof Utilisateur) {
			try {
				int i = getHelper().getUtilisateursDao().delete((Utilisateur) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour ValeurPredefinie ////////////////
		else if (entity instanceof ValeurPredefinie) {
			try {
				int i = getHelper().getValeurPredefinieDao()
						.delete((ValeurPredefinie) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		else {
			throw new Exception(
					"/!\\ Impossible de supprimer un objet de ce type \""
							+ entity.getClass().getSimpleName() + "\"");
		}

	}

	/**
	 * Writes every column of the entity over the row with the same id. Returns false when no row
	 * has that id (nothing is inserted), on null, or on SQLException. Unsupported classes throw.
	 */
	public boolean update(Object entity) throws Exception {
		if (entity == null) {
			return false;
		}

		// /////////////// Pour Form ////////////////
		if (entity instanceof Form) {
			try {
				int i = getHelper().getFormDao().update((Form) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormField ////////////////
		else if (entity instanceof FormField) {
			try {
				int i = getHelper().getFormFieldDao().update((FormField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour FormValues ////////////////
		else if (entity instanceof FormValues) {
			try {
				int i = getHelper().getFormValuesDao().update((FormValues) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour GroupField ////////////////
		else if (entity instanceof GroupField) {
			try {
				int i = getHelper().getGroupFieldDao().update((GroupField) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour Utilisateur ////////////////
		else if (entity instanceof Utilisateur) {
			try {
				int i = getHelper().getUtilisateursDao().update((Utilisateur) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// /////////////// Pour ValeurPredefinie ////////////////
		else if (entity instanceof ValeurPredefinie) {
			try {
				int i = getHelper().getValeurPredefinieDao()
						.update((ValeurPredefinie) entity);
				if (i > 0)
					return true;
				else
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		else {
			throw new Exception(
					"/!\\ Impossible de mettre à jour un objet de ce type \""
							+ entity.getClass().getSimpleName() + "\"");
		}

	}

	/**
	 * Reloads the stored row that matches the entity's key, which is the id column for most types.
	 * Returns null when nothing matches or when the query fails, since the SQLException is only
	 * printed.
	 */
	private Object getData(Object entity) throws Exception {
		if (entity == null) {
			return null;
		}

		// /////////////// Pour Form ////////////////
		if (entity instanceof Form) {
			Integer id = ((Form) entity).getId();
			try {
				return getHelper().getFormDao().queryBuilder().where()
						.eq("id", id).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// /////////////// Pour FormField ////////////////
		else if (entity instanceof FormField) {
			Integer id = ((FormField) entity).getId();
			try {
				return getHelper().getFormFieldDao().queryBuilder()
						.where().eq("id", id).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// /////////////// Pour FormValues ////////////////
		else if (entity instanceof FormValues) {
			// FormValues is looked up by code rather than id, so when two values share a code the
			// first row the database returns wins.
			String idCode = ((FormValues) entity).getCode();
			try {
				return getHelper().getFormValuesDao()
						.queryBuilder().where()
						.eq("code", idCode).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// /////////////// Pour GroupField ////////////////
		else if (entity instanceof GroupField) {
			Integer id = ((GroupField) entity).getId();
			try {
				return getHelper().getGroupFieldDao()
						.queryBuilder().where().eq("id", id)
						.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// /////////////// Pour Utilisateur ////////////////
		else if (entity instanceof Utilisateur) {
			String id = ((Utilisateur) entity).getId();
			try {
				return getHelper().getUtilisateursDao().queryBuilder()
						.where().eq("id", id).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// /////////////// Pour ValeurPredefinie ////////////////
		else if (entity instanceof ValeurPredefinie) {
			Integer id = ((ValeurPredefinie) entity).getId();
			try {
				return getHelper().getValeurPredefinieDao()
						.queryBuilder().where().eq("id", id)
						.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		else {
			throw new Exception("/!\\ Impossible de recuperer un objet de ce type \"" + entity.getClass().getSimpleName() + "\"");
		}
		return null;
	}

	/**
	 * Permet de verifier si un objet existe déjà dans la base de donnée.
	 */
	private boolean isDataExist(Object entity) throws Exception {
		if (entity == null) {
			return false;
		}

		// /////////////// Pour Form ////////////////
		if (entity instanceof Form) {
			return null != getData(entity);
		}

		// /////////////// Pour FormField ////////////////
		else if (entity instanceof FormField) {

			return getData(entity) != null;
		}

		// /////////////// Pour FormValues ////////////////
		else if (entity instanceof FormValues) {

			return getData(entity) != null;
		}

		// /////////////// Pour GroupField ////////////////
		else if (entity instanceof GroupField) {

			return getData(entity) != null;
		}

		// /////////////// Pour Utilisateur ////////////////
		else if (entity instanceof Utilisateur) {

			return getData(entity) != null;
		}

		// /////////////// Pour ValeurPredefinie ////////////////
		else if (entity instanceof ValeurPredefinie) {

			return getData(entity) != null;
		}

		else {
			throw new Exception(
					"/!\\ isDataExist - Impossible de verifier un objet de ce type ("
							+ entity.getClass().getSimpleName() + ").");
		}
	}

	/**
	 * Each object is saved on its own, so one that create() rejects does not stop the others.
	 * Returns true only when every object was saved.
	 */
	public boolean syncTheData(Object... dataToSave) {
		// Starts true, so an empty call returns true; &= keeps it false once any object fails,
		// while the loop still tries the rest.
		boolean saved = true;
		for (Object object : dataToSave) {
			try {
				saved &= create(object);
			} catch (Exception e) {
				e.printStackTrace();
				saved = false;
			}
		}

		return saved;
	}

	public Map<String, List<T>> getSyncedData(boolean checkIsSynced) {
		Map<String, List<T>> syncedData = new HashMap<>();

		return syncedData;
	}

	/**
	 * Pas encore implémenté : retourne toujours null.
	 */
	public <T> List<T> getListOf(String name, boolean... checkIsSynced) {
		if (checkIsSynced.length >= 1) {
			boolean synced = checkIsSynced[0];
		}


		return null;
	}

	/**
	 * Returns the first user whose LOGIN and PASSWORD both equal the arguments exactly, or null
	 * when none matches or the query fails.
	 */
	public Utilisateur UserAuthentication(String login, String password) {
		try {
			return getHelper().getDao(Utilisateur.class)
					.queryBuilder().where().eq("LOGIN", login)
					.and().eq("PASSWORD", password).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns login-password-ok when the pair matches, login-ok when only the login exists,
	 * login-not-exist otherwise, and null if a query throws. The checks run in that order, so a
	 * matching pair never reports login-ok.
	 */
	public String checkUserLoginAndPassword(String login, String password) {
		try {
			boolean loginAndPasswordValid = getInstance().getHelper()
					.getUtilisateursDao().queryBuilder().where()

					.eq("LOGIN", login).and()
					.eq("PASSWORD", password).queryForFirst() != null;

			boolean loginValid = getInstance().getHelper().getUtilisateursDao()
					.queryBuilder().where().eq("LOGIN", login)
					.queryForFirst() != null;

			boolean passwordValid = getInstance().getHelper()
					.getUtilisateursDao().queryBuilder().where()
					.eq("PASSWORD", password).queryForFirst() != null;

			if (loginAndPasswordValid)
				return "login-password-ok";
			else if (loginValid)
				return "login-ok";
			else
				return "login-not-exist";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gives false both when the table is empty and when counting fails.
	 */
	public boolean isUsersExist() {
		try {
			return getInstance().getHelper().getUtilisateursDao().countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<Form> getAllForms() {
		List<Form> allForms;
		try {
			// Capped at the first 100 forms in ascending ORDRE_AFFICHAGE order; forms past that
			// cap are not returned.
			allForms = getHelper().getFormDao().queryBuilder().limit(100L).orderBy("ORDRE_AFFICHAGE", true).query();
			if (allForms != null)
				return allForms;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<Form> getAllForms(String query) {
		List<Form> allForms;
		try {
			// Unlike the no-argument version, no cap applies. The match is a substring LIKE on
			// INTITULE, so % and _ typed in query act as wildcards and SQLite compares ASCII
			// letters without regard to case. An empty query matches every form with a non-null
			// INTITULE.
			allForms = getHelper().getFormDao().queryBuilder().orderBy("ORDRE_AFFICHAGE", true).where().like("INTITULE", "%"+query+"%").query();
			if (allForms != null)
				return allForms;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}


	public List<Form> getForms(FormType formType) {
		try {
			// Same 100-form cap and ordering as getAllForms, filtered by OBSERVATION equal to the
			// FormType's value. A null formType throws NullPointerException, which this catch does
			// not handle.
			return getHelper().getFormDao().queryBuilder().limit(100L).orderBy("ORDRE_AFFICHAGE", true).where().eq("OBSERVATION", formType.getValue()).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<Form> getForms(String query, FormType formType) {
		List<Form> allForms;
		try {
			// Combines the substring title match with the OBSERVATION filter, with no cap.
			allForms = getHelper().getFormDao().queryBuilder().orderBy("ORDRE_AFFICHAGE", true).where().like("INTITULE", "%"+query+"%").and().eq("OBSERVATION", formType.getValue()).query();
			if (allForms != null)
				return allForms;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<FormField> getFormFields(Integer idForm) {
		List<FormField> formFields;
		try {
			// Returns every field of the form, active or not, in database order; null only on SQL
			// error.
			formFields = getHelper().getFormFieldDao().queryBuilder().where()
					.eq("ID_FORM", idForm).query();
			if (formFields != null)
				return formFields;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * TreeMap uses natural ordering, so GroupField must implement Comparable or the first put
	 * throws ClassCastException. Groups come in display order, then by id. Only groups and fields
	 * with ETAT true are included. A group with no active fields maps to an empty list.
	 */
	public Map<GroupField, List<FormField>> getGroupedFormFields(Integer idForm) {
		List<GroupField> allGroupFields;
		Map<GroupField, List<FormField>> map = null;

		try {
			// Only active groups of the form are read. Each group then costs one more query below,
			// so a form with n active groups takes n + 1 queries.
			allGroupFields = getHelper().getGroupFieldDao().queryBuilder()
					.where().eq("ID_FORM", idForm).and()
					.eq("ETAT", true).query();
			if (allGroupFields != null) {
				map = new TreeMap<>();
				List<FormField> allFormFields = null;
				for (GroupField group : allGroupFields) {
					allFormFields = getHelper()
							.getFormFieldDao()
							.queryBuilder()
							.orderBy("ORDRE_AFFICHAGE", true)
							.where().eq("ETAT", true).and()
							.eq("ID_GROUP_FIELD", group.getId())
							.query();

					// Two groups that compareTo treats as equal share one key, and the later put
					// replaces the earlier list.
					map.put(group, allFormFields);
				}
				return map;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<ValeurPredefinie> getValeurPredefinies(
			Integer idFormField) {
		List<ValeurPredefinie> valeursPredefinies;
		try {
			// Only the active predefined values of the field, in ascending ORDRE_AFFICHAGE; null
			// only on SQL error.
			valeursPredefinies = getHelper().getValeurPredefinieDao().queryBuilder()
					.orderBy("ORDRE_AFFICHAGE", true)
					.where().eq("ID_FORM_FIELD", idFormField).and()
					.eq("ETAT", true).query();

			if (valeursPredefinies != null)
				return valeursPredefinies;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Collects the values every victim entered on one form. FormValues joins FormField, which
	 * joins GroupField filtered by ID_FORM, so a value is kept only if its field's group belongs
	 * to idForm.
	 */
	public List<FormValues> getFormValuesOf(Integer idForm) {
		List<FormValues> list;

		try {
			QueryBuilder<GroupField, String> requeteGroupField = getHelper()
					.getGroupFieldDao().queryBuilder();
			requeteGroupField.where().eq("ID_FORM", idForm);

			QueryBuilder<FormField, String> requeteFormField = getHelper()
					.getFormFieldDao().queryBuilder();
			// Joins are built from the inside out: the GroupField condition is set, then that
			// builder is attached to FormField, and FormField is attached to FormValues.
			requeteFormField.join(requeteGroupField);

			QueryBuilder<FormValues, String> requete = getHelper()
					.getFormValuesDao().queryBuilder();
			requete.join(requeteFormField);
			
			list = requete.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the same rows that deleteFormValuesOfGroupField removes, through the same join of
	 * FormValues to FormField filtered by group and victim.
	 */
	public List<FormValues> getFormValuesOfGroupField(String idGroupField,
			String idFormVictim) {
		List<FormValues> list;

		try {
			QueryBuilder<FormField, String> requeteFormField = getHelper()
					.getFormFieldDao().queryBuilder();

			QueryBuilder<FormValues, String> requete = getHelper()
					.getFormValuesDao().queryBuilder();

			requeteFormField.where().eq("ID_GROUP_FIELD",
					idGroupField);
			
			requete.join(requeteFormField);

			list = requete.where()
					.eq("ID_FORM_VICTIM", idFormVictim)
					.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Shares its name with the String overload but filters by a single form field; Java picks it
	 * when the first argument is an int. No join is needed because ID_FORM_FIELD is a FormValues
	 * column.
	 */
	public List<FormValues> getFormValuesOfGroupField(int idFormField,
			String idFormVictim) {
		List<FormValues> list;

		try {
		
			list = getHelper()
					.getFormValuesDao().queryBuilder()
					.where().eq("ID_FORM_VICTIM", idFormVictim)
					.and().eq("ID_FORM_FIELD", idFormField)
					.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Maps each FormVictim of the connected user in the given ETAT to its stored values, and
	 * leaves out FormVictims that have none. A null AppSettings.userConnected throws
	 * NullPointerException outside this catch. The TreeMap orders keys with FormVictim's
	 * compareTo, which must exist or the first put throws ClassCastException.
	 */
	public Map<FormVictim, List<FormValues>> getGroupedFormValuesOfFormVictim(String formVictimState, boolean sync) {
		List<FormVictim> formVictims;
		List<FormValues> formValues;
		Map<FormVictim, List<FormValues>> map = null;

		try {
			
			String id = AppSettings.userConnected.getId();
			
			formVictims = getHelper()
					.getDao(FormVictim.class)
					.queryBuilder()
					.where().eq("ID_USER", id)
					.and().eq("ETAT", formVictimState).query();
			
			if (formVictims != null) {
				map = new TreeMap<>();
				for (FormVictim formVictim : formVictims) {
					// One query per FormVictim, so the cost grows with the number of matching
					// FormVictims.
					formValues = getHelper()
							.getDao(FormValues.class)
							.queryBuilder().where()
							.eq("ID_FORM_VICTIM", formVictim.getId())
							.query();
					
					if (formValues != null && formValues.size() > 0)
						map.put(formVictim, formValues);
				}
				return map;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Runs the same scan as getGroupedFormValuesOfFormVictim with ETAT filled, reduced to whether
	 * at least one filled FormVictim of the connected user has stored values. The full map is
	 * built before its size is checked.
	 */
	public boolean isFormValues2SyncExist() {
		List<FormVictim> formVictims;
		List<FormValues> formValues;
		Map<FormVictim, List<FormValues>> map = null;

		try {
			
			String id = AppSettings.userConnected.getId();
			
			formVictims = getHelper()
					.getDao(FormVictim.class)
					.queryBuilder()
					.where().eq("ID_USER", id)
					.and().eq("ETAT", "filled").query();
			
			if (formVictims != null) {
				map = new TreeMap<>();
				for (FormVictim formVictim : formVictims) {
					formValues = getHelper()
							.getDao(FormValues.class)
							.queryBuilder().where()
							.eq("ID_FORM_VICTIM", formVictim.getId())
							.query();
					
					if (formValues != null && formValues.size() > 0)
						map.put(formVictim, formValues);
				}
				
				if (map.size() > 0) {
					return true ;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Permet de connaître le dernier code sauvegarder (FormValues) pour un formVictim.
	 */
	public String getLastRow(String className, String codeFormVictim) throws Exception {
		String codeRow = null;
		
		if (className.trim().equals("FormValues")) {
			
			// Only codes made of the prefix and digits count, and they are ranked by the number
			// after the prefix, so "AB10" comes above "AB9" and "ABX1" is left out.
			QueryBuilder<FormValues, String> query = getHelper().getFormValuesDao().queryBuilder().limit(1L)
					.orderByRaw("CAST(SUBSTR(CODE, ?) AS INTEGER) DESC", new SelectArg(SqlType.INTEGER, codeFormVictim.length() + 1));
			// SUBSTR starts at the prefix length plus one, the first character after the prefix;
			// for prefix V7, SUBSTR(CODE, 3) turns V712 into 12 before the integer cast. The first
			// GLOB needs at least one digit right after the prefix, so a bare V7 is excluded, and
			// the second drops any code with a non-digit after it. GLOB is case-sensitive, and a
			// *, ? or [ inside the prefix acts as a pattern character.
			query.where().raw("CODE GLOB ? AND CODE NOT GLOB ?", new SelectArg(SqlType.STRING, codeFormVictim + "[0-9]*"),
					new SelectArg(SqlType.STRING, codeFormVictim + "*[^0-9]*"));
			// limit(1) with the descending order leaves only the code with the highest number.
			List<FormValues> listData = query.query();
			
			if (listData != null && !listData.isEmpty()) {
				codeRow = listData.get(0).getCode();
			}
		}else
			throw new Exception("/!\\ Impossible de recuperer le lastRow");
		
		return codeRow;
	}

	/**
	 * Returns forms that have at least one FormValues row whose CODE_VICTIM equals code, with the
	 * groupBy on ID_FORM set on the joined FormValues builder. Null on SQL error.
	 */
	public List<Form> getAllFormOfVictim(String code) {

		try {
			
			QueryBuilder<Form, String> requeteForm = getHelper()
					.getFormDao().queryBuilder();

			QueryBuilder<FormValues, String> requeteFormValues = getHelper()
					.getFormValuesDao().queryBuilder();

			requeteFormValues.groupBy("ID_FORM").where().eq("CODE_VICTIM", code);
			
			requeteForm.join(requeteFormValues);

			return requeteForm.query();
			

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null ;
	}

	/**
	 * Returns forms linked to the victim through FormVictim rows. The inner join yields one row
	 * per matching link, so a form linked to the victim several times appears several times.
	 */
	public List<Form> getAllFormsOfVictim(String idVictim) {
		try {

			QueryBuilder<Form, ?> requeteForm =
					getHelper().getDao(Form.class).queryBuilder();

			QueryBuilder<FormVictim, ?> requeteFormVictims =
					getHelper().getDao(FormVictim.class).queryBuilder();

			requeteFormVictims.where().eq("ID_VICTIM", idVictim);

			requeteForm.join(requeteFormVictims);

			return requeteForm.query();


		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null ;
	}

	/**
	 * Vide toutes les tables créées par DatabaseHelper.onCreate.
	 */
	public void clearAllTables() {
		getInstance().viderTable(Folder.class);
		getInstance().viderTable(Form.class);
		getInstance().viderTable(FormField.class);
		getInstance().viderTable(FormValues.class);
		getInstance().viderTable(FormVictim.class);
		getInstance().viderTable(GroupField.class);
		getInstance().viderTable(Utilisateur.class);
		getInstance().viderTable(ValeurPredefinie.class);
		getInstance().viderTable(Victim.class);
		getInstance().viderTable(AreaType.class);
		getInstance().viderTable(Area.class);
	}

	/**
	 * Returns the rows of any mapped class in database order, as a raw List the caller must cast.
	 */
	public List getAll(Class aClass) throws SQLException {
		return getHelper().getDao(aClass).queryForAll();
	}

	/**
	 * fieldName must be a column name; ascending false sorts in descending order.
	 */
	public List getAll(Class aClass, String fieldName, boolean ascending) throws SQLException {
		return getHelper().getDao(aClass)
				.queryBuilder()
				.orderBy(fieldName, ascending)
				.query();
	}

    /**
     * Substring LIKE on the given column; an empty keyword matches every non-null value.
     */
    public List getAll(Class clazz, String field, String keyword) throws SQLException
	{
		return getHelper().getDao(clazz)
				.queryBuilder()
				.where().like(field, "%"+keyword+"%")
				.query();
	}

	/**
	 * Runs the same query as getAllForColumn with the arguments in another order; returns an empty
	 * list when nothing matches.
	 */
	public List getAllByColumn(Class aClass, String column, Object data) throws SQLException {
		return getHelper().getDao(aClass)
				.queryBuilder()
				.where().eq(column, data)
				.query();
	}

    /**
     * The cast to T is unchecked, so a mismatched class fails only where the caller uses the
     * result. Returns null when no row has that id.
     */
    public T getById(Class aClass, Object id) throws SQLException {
        return (T) getHelper().getDao(aClass).queryForId(id);
    }

    /**
     * Returns the first row whose column equals data, or null. Without an ordering, which row
     * comes first is not fixed.
     */
    public T getByColumn(Class aClass, Object data, String columnName) throws SQLException {
        return (T) getHelper().getDao(aClass).queryBuilder()
                .where().eq(columnName, data)
                .queryForFirst();
    }

    /**
     * The DAO is found from the runtime class of data, so one instance can upsert any mapped
     * entity. ORMLite creates the row when the id is null or not stored and updates it otherwise;
     * the status tells which and how many lines changed. A null data throws NullPointerException.
     */
    public Dao.CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        return getHelper().getDao((Class) data.getClass()).createOrUpdate(data);
    }

    /**
     * Returns the number of rows removed, 0 when the id is absent.
     */
    public int deleteById(Class aClass, Object id) throws SQLException {
        return getHelper().getDao(aClass).deleteById(id);
    }

    public long countAll(Class aClass) throws SQLException {
        return getHelper().getDao(aClass).countOf();
    }

    /**
     * Counts with SQL COUNT instead of loading the rows.
     */
    public long getCountAllForColumn(Class aClass, Object data, String column) throws SQLException {
        return getHelper().getDao(aClass).queryBuilder().where().eq(column, data).countOf();
    }

	/**
	 * Counts the connected user's FormVictims in the given state by loading them and taking the
	 * list size. -1 signals an SQL error, so 0 is a successful empty count.
	 */
	public long countAllForms(String victimState) {

		int count = -1;
		try {
			String id = AppSettings.userConnected.getId();
			
			count = getHelper().getDao(FormVictim.class)
					.queryBuilder().where().eq("ID_USER", id)
					.and().eq("ETAT", victimState)
					.query()
					.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}
	
	public long countAllFormsFilled() {

		int count = -1;
		try {
			String id = AppSettings.userConnected.getId();
			
			// Tests ETAT against both filled and saved, so the two states add up to one total; -1
			// on SQL error.
			count = getHelper().getDao(FormVictim.class)
					.queryBuilder().where().eq("ID_USER", id)
					.and().in("ETAT", "filled", "saved")
					.query()
					.size();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}

    public long countAllFormVictims() {

        // Counts every FormVictim of the connected user whatever its state; -1 on SQL error.
        int countAllFormVictims = -1;
        try {
            String id = AppSettings.userConnected.getId();

            countAllFormVictims = getHelper().getDao(FormVictim.class)
                    .queryBuilder().where().eq("ID_USER", id)
                    .query()
                    .size();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return countAllFormVictims;
    }

    public List getAllForColumn(Class aClass, Object data, String column) throws SQLException {
        return getHelper().getDao(aClass).queryBuilder()
                .where().eq(column, data)
                .query();
    }

	/**
	 * Builds the raw condition colDate = 'text', with the date written as a two-digit day,
	 * two-digit month and four-digit year joined by hyphens. A row matches only if the column
	 * holds exactly that text, so other formats or a time of day never match. colDate goes into
	 * the SQL as it is and must name a column.
	 */
	public long getCountAllForColumnOfDate(Class aClass, Object data, String column, Date date, String colDate) throws SQLException {
		String dateStr = String.format("%1$s = '%2$s'", colDate, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));
		return getHelper().getDao(aClass).queryBuilder()
				.where().eq(column, data)
				.and().raw(dateStr)
				.countOf();
	}

	/**
	 * Same date test as getCountAllForColumnOfDate, applied to FormVictim and also limited to the
	 * connected user.
	 */
	public long countAllFormVictimsOfDate(Object data, String columnFormVic, Date date, String colDate) throws SQLException {
		String id = AppSettings.userConnected.getId();
		String dateStr = String.format("%1$s = '%2$s'", colDate, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));
		return getHelper().getDao(FormVictim.class).queryBuilder()
				.where().eq(columnFormVic, data)
				.and().eq("ID_USER", id)
				.and().raw(dateStr)
				.countOf();
	}

	/**
	 * Same date condition as the count variant, but returns the rows instead of counting them.
	 */
	public List getAllForColumnOfDate(Class aClass, Object data, String column, Date date, String colDate) throws SQLException {
		String dateStr = String.format("%1$s = '%2$s'", colDate, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));
		return getHelper().getDao(aClass).queryBuilder()
				.where().eq(column, data)
				.and().raw(dateStr)
				.query();
	}

	/**
	 * Counts filled FormVictims with the given SYNC flag across all users, unlike the user-scoped
	 * counts above.
	 */
	public long getCountAllFormFilled(boolean sync) throws SQLException {
		return getHelper().getDao(FormVictim.class).queryBuilder()
				.where().eq("ETAT", "filled")
				.and().eq("SYNC", sync)
				.countOf();
	}

	/**
	 * Returns the values of forms that have a filled FormVictim. The filter reaches FormValues
	 * only through FormField, GroupField and Form, so it selects by form, not by the victim a
	 * value was entered for.
	 */
	public List<FormValues> getFormValuesOfFilledForm() {
		List<FormValues> list;

		try {
			
			QueryBuilder<Form, String> requeteForm = getHelper()
					.getFormDao().queryBuilder();
			
			QueryBuilder<FormVictim, ?> requeteFormVictim = getHelper().getDao(FormVictim.class).queryBuilder();
			
			QueryBuilder<GroupField, String> requeteGroupField = getHelper()
					.getGroupFieldDao().queryBuilder();
			
			QueryBuilder<FormField, String> requeteFormField = getHelper()
					.getFormFieldDao().queryBuilder();

			QueryBuilder<FormValues, String> requete = getHelper()
					.getFormValuesDao().queryBuilder();

			requeteFormVictim.where().eq("ETAT", "filled");
			
			// join returns the builder it is called on, so requeteForm already carries the
			// FormVictim join when GroupField joins it. The chain runs FormValues, FormField,
			// GroupField, Form, FormVictim.
			requeteGroupField.join(requeteForm.join(requeteFormVictim));
			requeteFormField.join(requeteGroupField);
			requete.join(requeteFormField);
			
			list = requete.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public List<FormValues> getFormValuesOfFilledForm(boolean sync) {
		List<FormValues> list;

		try {
			
			QueryBuilder<Form, String> requeteForm = getHelper()
					.getFormDao().queryBuilder();
			
			QueryBuilder<FormVictim, ?> requeteFormVictim = getHelper().getDao(FormVictim.class).queryBuilder();
			
			QueryBuilder<GroupField, String> requeteGroupField = getHelper()
					.getGroupFieldDao().queryBuilder();
			
			QueryBuilder<FormField, String> requeteFormField = getHelper()
					.getFormFieldDao().queryBuilder();

			QueryBuilder<FormValues, String> requete = getHelper()
					.getFormValuesDao().queryBuilder();

			// The SYNC test applies to the FormValues rows, while ETAT is tested on FormVictim
			// through the joins.
			requete.where().eq("SYNC", sync);
			requeteFormVictim.where().eq("ETAT", "filled");
			
			requeteGroupField.join(requeteForm.join(requeteFormVictim));
			requeteFormField.join(requeteGroupField);
			requete.join(requeteFormField);
			
			list = requete.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Unlike the join-based queries above, this filters FormVictim directly and covers all users;
	 * null on SQL error.
	 */
	public List<FormVictim> getFormVictimsOfFilledForm(boolean sync) {
		List<FormVictim> list;

		try {
			QueryBuilder<FormVictim, ?> queryBuilder = getHelper().getDao(FormVictim.class).queryBuilder();
			queryBuilder.where().eq("SYNC", sync).and().eq("ETAT", "filled");
			list = queryBuilder.query();

			if (list != null)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null ;
	}
	
	/**
	 * Returns FormVictims of all users in the given state: an empty list when none, null on SQL
	 * error.
	 */
	public List<FormVictim> getFormVictims(String victimState) {

		List<FormVictim> formVictims = null;

		try {
			
			formVictims = getHelper().getDao(FormVictim.class).queryBuilder().where().eq("ETAT", victimState).query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return formVictims;
	}

	/**
	 * Same exact-text date condition as above with no other filter, counted in SQL.
	 */
	public long getCountAllOfDate(Class aClass, Date date, String colDate) throws SQLException {
		String dateStr = String.format("%1$s = '%2$s'", colDate, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));
		return getHelper().getDao(aClass).queryBuilder().where().raw(dateStr).countOf();
	}
	
	/**
	 * Counts the connected user's victims, leaving out any whose FULLNAME contains REPORT. SQLite
	 * LIKE ignores ASCII case, so report in lower case is excluded too. A NULL FULLNAME makes NOT
	 * LIKE yield NULL, so such victims are counted neither here nor among reports.
	 */
	public long countAllVictims() throws SQLException {
		String id = AppSettings.userConnected.getId();
		return getHelper().getDao(Victim.class).queryBuilder()
				.where().eq("ID_USER", id)
				.and().not().like("FULLNAME", "%REPORT%")
				.countOf();
	}
	
	/**
	 * Applies the same REPORT exclusion and user scope as countAllVictims, plus the exact-text
	 * date condition.
	 */
	public long countAllVictimsOfDate(Date date, String colDate) throws SQLException {
		String id = AppSettings.userConnected.getId();
		String dateStr = String.format("%1$s = '%2$s'", colDate, new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));
		return getHelper().getDao(Victim.class).queryBuilder()
				.where().raw(dateStr)
				.and().eq("ID_USER", id)
				.and().not().like("FULLNAME", "%REPORT%")
				.countOf();
	}

	/**
	 * First FormVictim of the form and victim in any folder; null when none exists or on SQL
	 * error.
	 */
	public FormVictim getFormVictim(Integer idForm, String idVictim) {
		FormVictim result = null;
		try {
			Dao<FormVictim, String> dao = getHelper().getDao(FormVictim.class);

			QueryBuilder<FormVictim, String> queryBuilder = dao.queryBuilder();

			result = queryBuilder.where()
					.eq("ID_FORM", idForm).and()
					.eq("ID_VICTIM", idVictim).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Adds ID_FOLDER to the match, so the same form and victim can hold a separate FormVictim per
	 * folder.
	 */
	public FormVictim getFormVictim(Integer idForm, String idVictim, int idFolder) {
		FormVictim result = null;
		try {
			Dao<FormVictim, String> dao = getHelper().getDao(FormVictim.class);

			QueryBuilder<FormVictim, String> queryBuilder = dao.queryBuilder();

			result = queryBuilder.where()
					.eq("ID_FORM", idForm).and().eq("ID_VICTIM", idVictim).and().eq("ID_FOLDER", idFolder).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Matches by form, by folder and by SERVER_ID equal to formServerId. It then keeps only a
     * FormVictim whose joined Victim has FULLNAME equal to serverId; null when none or on SQL
     * error.
     */
    public FormVictim getFormVictim(Integer idForm, String serverId, int idFolder, int formServerId) {
        FormVictim result = null;
        try {
            QueryBuilder<Victim, ?> requeteVict =
                    getHelper().getDao(Victim.class).queryBuilder();

            QueryBuilder<FormVictim, ?> requeteFormVic =
                    getHelper().getDao(FormVictim.class).queryBuilder();

            requeteFormVic.where().eq("ID_FORM", idForm).and().eq("SERVER_ID", formServerId).and().eq("ID_FOLDER",idFolder);

            requeteVict.where().eq("FULLNAME", serverId);

            requeteFormVic.join(requeteVict);

            result = requeteFormVic.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Returns every FormVictim of the victim, across users and folders; null on SQL error.
	 */
	public List<FormVictim> getAllFormVictim(String idVictim) {
		List<FormVictim> result = null;
		try {
			String currUser = AppSettings.userConnected.getId();

			Dao<FormVictim, String> dao = getHelper().getDao(FormVictim.class);

			QueryBuilder<FormVictim, String> queryBuilder = dao.queryBuilder();

			result = queryBuilder.where()
					.eq("ID_VICTIM", idVictim).query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Includes reports, since no FULLNAME filter applies here.
	 */
	public List getAllVictimsSynced(boolean sync) throws SQLException {
		String id = AppSettings.userConnected.getId();
		return getHelper().getDao(Victim.class).queryBuilder()
				.where().eq("ID_USER", id)
				.and().eq("SYNC", sync)
				.query();
	}
	
	/**
	 * Returns the connected user's victims whose FULLNAME does not contain REPORT; getAllReports
	 * returns the rest.
	 */
	public List getAllVictims() throws SQLException {
		String id = AppSettings.userConnected.getId();
		return getHelper().getDao(Victim.class).queryBuilder()
				.where().eq("ID_USER", id)
				.and().not().like("FULLNAME", "%REPORT%")
				.query();
	}
	/**
	 * Returns the connected user's victims whose FULLNAME contains REPORT in any ASCII case.
	 */
	public List getAllReports() throws SQLException {
		String id = AppSettings.userConnected.getId();
		return getHelper().getDao(Victim.class).queryBuilder()
				.where().eq("ID_USER", id)
				.and().like("FULLNAME", "%REPORT%")
				.query();
	}

	/**
	 * Checks the victims of every user; also returns false when the count fails.
	 */
	public boolean isVictimExist(String fullname) {
		try {
			return getHelper().getDao(Victim.class).queryBuilder()
					.where().eq("FULLNAME", fullname).countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * groupBy ID_FORM makes the list size the number of distinct forms with FormVictims in that
	 * state and SYNC flag, over all users; -1 on SQL error.
	 */
	public long getFormsSynced(FormState formState, boolean sync) {

		int count = -1;
		try {
			
			count = getHelper().getDao(FormVictim.class)
					.queryBuilder().groupBy("ID_FORM").where()
					.eq("SYNC", sync).and()
					.eq("ETAT", formState.getValue())
					.query()
					.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}
	
	/**
	 * Same count as the FormState overload, taking the state as raw ETAT text.
	 */
	public long getFormsSynced(String formState, boolean sync) {

		int count = -1;
		try {
			
			count = getHelper().getDao(FormVictim.class)
					.queryBuilder().groupBy("ID_FORM").where()
					.eq("SYNC", sync).and().eq("ETAT", formState)
					.query()
					.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}


	/**
	 * Without grouping this counts FormVictim rows rather than forms, and only those of the
	 * connected user.
	 */
	public long countAllFormsSynced(String formState, boolean sync) {

		int count = -1;
		try {
			String id = AppSettings.userConnected.getId();
			
			count = getHelper().getDao(FormVictim.class)
					.queryBuilder()
					.where().eq("SYNC", sync).and().eq("ID_USER", id)
					.and().eq("ETAT", formState)
					.query()
					.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Loads forms, fields, groups and predefined values in that order, each list in its own
	 * transaction. One try covers all four calls, so an exception in one skips the later lists,
	 * while lists already committed stay.
	 */
	public void saveInitializationData(InitializationData initData) {
		try {
			createList(initData.getForms());
			createList(initData.getFields());
			createList(initData.getGroups());
			createList(initData.getValeursPredefinies());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns the first folder whose startDate is on or before date and whose EndDate is on or
     * after it, both ends inclusive; null when none matches. With overlapping folders, the pick
     * depends on the order the database returns rows.
     */
    public Folder getFolderFromDate(Date date) throws SQLException
    {
        Dao<Folder, String> folderDao = getHelper().getDao(Folder.class);

        String debDateStr = String.format("'%1$s' between startDate and EndDate",
                new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(date));


        return folderDao.queryBuilder().where()
                .le("startDate", date).and().ge("EndDate", date)
                .queryForFirst();
    }

	/**
	 * Returns the active value of the field for the FormVictim, limited to values created by the
	 * connected user; null when none exists or on SQL error.
	 */
	public FormValues getFormValue(String idFormVictim, int idFormField) {
		try {
			String id = AppSettings.userConnected.getId();
			
			return getHelper().getDao(FormValues.class).queryBuilder()
					.where().eq("CREATED_BY", id)
					.and().eq("ID_FORM_VICTIM", idFormVictim)
					.and().eq("ID_FORM_FIELD", idFormField)
					.and().eq("ETAT", true)
					.queryForFirst() ;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Returns one Area per distinct code, built from raw result columns. An empty query drops the
     * where clause and lists every code.
     */
    public List getAllAreas(String query) throws SQLException
    {
        String select = SELECT_FROM_AREA;
        if(!query.isEmpty())
            select += " where name like ?";
        // Grouping by code keeps one row per code, and SQLite fills the other selected columns
        // from one row of each group.
        select += " group by code";

        // le filtre est passé en argument lié pour éviter l'injection SQL
        GenericRawResults<String[]> rawResults = query.isEmpty()
                ? getHelper().getDao(Area.class).queryRaw(select)
                : getHelper().getDao(Area.class).queryRaw(select, "%" + query + "%");

        List<Area> areas = new ArrayList<>();

        // The indexes follow the column order of SELECT_FROM_AREA.
        for(String[] row : rawResults){
            String areaId = row[0];
            String code = row[1];
            String details = row[2];
			String idAreaType = row[3];
            String idParent = row[4];
            String name = row[5];


            // Integer.valueOf throws NumberFormatException if areaId or idParent is null or not
            // numeric, and it escapes the method. The AreaType receives idAreaType for both
            // constructor arguments.
            Area area = new Area(Integer.valueOf(areaId), details, new AreaType(idAreaType, idAreaType), Integer.valueOf(idParent), name, code);

            areas.add(area);
        }

        return areas;
    }

    /**
     * Its column order fixes what row[0] to row[5] mean in getAllAreas, so both must change
     * together.
     */
    private static final String SELECT_FROM_AREA = "select areaId, code, details, idAreaType, idParent, name from area";
}
