/*
 * Dialog for creating and editing a proposal template: its HTML content, active flag, team
 * selection and a set of images kept in object storage. The constructor calls create(), which
 * builds the UI and opens the dialog. A template without an id gets only a name field and a create
 * button; after saving, create() runs again on the cleared dialog to show the full editor. Images
 * are uploaded through createUpload(), shown by setImages() as clickable thumbnails and deleted by
 * key, and each image change calls save() so the entity's comma-joined key list matches
 * hashImages.
 */
package br.com.quabedex.app.features.modeloproposta;

import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.StreamResource;

import elemental.json.Json;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ModeloPropostaForm extends Dialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Entity being edited; in the create branch it is replaced by the instance returned from the
	 * repository, so later saves use that instance.
	 */
	private ModeloProposta modeloProposta;
	private final EstruturaUsuario eu;
	private final ModeloPropostaRepository repository;
	private final EquipeService equipeService;
	private TextField nome;
	private Checkbox cbAtivo;
	private Button btnSalvar, btnFechar;
	private TextArea conteudoHtml;
	/**
	 * Storage keys of the template's images, loaded from and written back to the entity's
	 * comma-separated hashImages string.
	 */
	private Set<String> hashImages;
	/**
	 * Key of the thumbnail last clicked; the delete button acts on it.
	 */
	private String hashSelecionado;
	private TextField linkImage;
	private HorizontalContainer div;
	/**
	 * Name of the file last received by the upload widget; empty means nothing is waiting to be
	 * sent. It is also passed as the name when each thumbnail is built.
	 */
	private String nomeArquivo = "";
	private MultiComboBox<Equipe> cbEquipe;
	private TempFileMultiBuffer mBuffer;
	private DownloadDialog dd;

	public ModeloPropostaForm(final EstruturaUsuario eu, final ModeloPropostaRepository repository, final ModeloProposta modeloProposta,
			final EquipeService equipeService) {
		super();
		this.eu = eu;
		this.modeloProposta = modeloProposta;
		this.repository = repository;
		this.equipeService = equipeService;
		create();
	}

	/**
	 * Rebuilds every component from modeloProposta, so it can run again after removeAll() to
	 * refresh the whole dialog; each call ends by opening the dialog.
	 */
	private void create() {
		dd = new DownloadDialog();
		setCloseOnOutsideClick(false);
		setWidth("800px");
		setHeightFull();
		// hashImages is filled only when a template is passed in; a null argument leads to the
		// create branch below, which calls create() again with a non-null entity before any image
		// code runs.
		if (modeloProposta == null) {
			modeloProposta = new ModeloProposta();
		} else {
			hashImages = new HashSet<>();
			if (modeloProposta.getHashImages() != null && !modeloProposta.getHashImages().isBlank()) {
				// For example "a1.png,b2.jpg" becomes the set {a1.png, b2.jpg}; a null or blank
				// string leaves the set empty.
				hashImages.addAll(Arrays.asList(modeloProposta.getHashImages().split(",")));
			}
		}
		div = new HorizontalContainer();
		div.setWidth("80%");
		div.setAlignItems(FlexComponent.Alignment.CENTER);
		div.setHeight("200px");
		div.setWidthFull();
		UIUtils.setShadow(Shadow.S, div);

		nome = new TextField("Nome Modelo");
		nome.setValue(modeloProposta.getNome() == null ? "" : modeloProposta.getNome());

		cbAtivo = new Checkbox("Ativo");
		cbAtivo.setValue(modeloProposta.getAtivo());

		cbEquipe = new MultiComboBox<Equipe>("Equipes", equipeService.getEquipes(eu.getEstrutura()));
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		// listaEquipe holds the comma-joined team ids written by save(); they are resolved back to
		// Equipe objects for preselection.
		if (modeloProposta.getListaEquipe() != null && !modeloProposta.getListaEquipe().isBlank()) {
			cbEquipe.setValue(new HashSet<>(equipeService.getByIds(modeloProposta.getListaEquipe())));
		}

		// An unsaved template has no id yet, so only the name is asked for until it is persisted.
		if (modeloProposta.getId() == null) {
			Button criar = UIUtils.createSmallButton("Criar Modelo", "");
			criar.addClickListener(e -> {
				if (nome.getValue().isBlank()) {
					UIUtils.showNotification("Informe um nome para o modelo");
					return;
				}
				modeloProposta.setNome(nome.getValue());
				modeloProposta.setAtivo(cbAtivo.getValue());
				modeloProposta.setEstrutura(eu.getEstrutura());
				modeloProposta = repository.save(modeloProposta);
				// Rebuild the form now that the model has been persisted
				removeAll();
				create();

			});
			add(new HorizontalContainer(nome, criar));
			open();
			return;
		}

		linkImage = new TextField("Link da Imagem");
		linkImage.setWidth("300px");
		Button btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir imagem");
		btnExcluir.addClickListener(e -> {
			if (hashSelecionado == null || hashSelecionado.isBlank()) {
				UIUtils.showNotification("Selecione uma imagem para excluir");
				return;
			}
			// A storage failure is reported, but the key is still removed from the set and the
			// template is saved without it.
			try {
				StorageUtil.deleteObject(hashSelecionado);
			} catch (Exception e1) {
				UIUtils.showError("Erro ao excluir imagem " + e1.getMessage());
			}
			hashImages.remove(hashSelecionado);
			setImages();
			save();
		});

		setImages();

		conteudoHtml = new TextArea("Conteudo HTML");
		conteudoHtml.setValue(modeloProposta.getConteudoHtml() == null ? "" : modeloProposta.getConteudoHtml());
		conteudoHtml.setWidthFull();
		conteudoHtml.setHeightFull();

		btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> close());

		btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX);
		// getErros() returns an empty string when both name and HTML are filled; any message
		// blocks saving.
		btnSalvar.addClickListener(e -> {
			if (!getErros().isEmpty()) {
				UIUtils.showNotification(getErros());
				return;
			}
			save();
			close();
		});

		Button btnVisualizar = UIUtils.createSmallButton("Visualizar", "");
		// Uploads the current HTML text under a random name ending in .html and opens the download
		// dialog on the returned link, so the template can be previewed without saving it.
		btnVisualizar.addClickListener(e -> {
			try {
				String link = StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".html", conteudoHtml.getValue().getBytes());
				dd.open(link, "Modelo-proposta.html");
			} catch (Exception ex) {
				UIUtils.showNotification(ex.getMessage());
			}			
		});

		HorizontalContainer c = new HorizontalContainer(div, createUpload());
		c.setAlignItems(FlexComponent.Alignment.START);
		c.setNoWrap();

		HorizontalContainer c2 = new HorizontalContainer(linkImage);
		c2.add(btnExcluir);
		c2.setNoWrap();

		add(new VerticalContainer(new HorizontalContainer(nome, cbAtivo, cbEquipe),
				new Span("#quebraPagina, #nomeCliente, #numeroProposta, #observacaoProposta, #negociacaoCompMensal, #negociacaoOutros, #totalGigas, #valorCompMensal, " +
						"#valorOutros, #valorOutros10x,#valorOutros12x,#valorOutros24x,#compMensalOutros24x, #valorTotal, #valorFatura, #diferenca, #economia24Meses, #percentualEconomia, #nomeUsuario, #emailUsuario, #celularUsuario"),
				c, c2, btnVisualizar, new FooterContainer(btnFechar, btnSalvar), conteudoHtml));
		open();
	}

	/**
	 * Redraws the thumbnail row from hashImages, skipping blank keys and keys for which
	 * StorageUtil returns no stream resource. Keys are trimmed because they come from a split
	 * string.
	 */
	private void setImages() {
		div.removeAll();
		for (String hash : hashImages) {
			if (hash.isBlank())
				continue;
			StreamResource streamResource = StorageUtil.getStreamResource(hash.trim(), nomeArquivo);
			if (streamResource == null)
				continue;
			Image img = new Image(streamResource, nomeArquivo);
			UIUtils.setShadow(Shadow.XS, img);
			img.setMaxWidth("120px");
			img.setMaxHeight("120px");
			img.setId(hash.trim());
			// Clicking marks this image as selected: all thumbnails go back to the small shadow,
			// this one gets the medium shadow, and its id (the trimmed key) is shown in linkImage.
			img.addClickListener(e -> {
				hashSelecionado = hash.trim();
				removeShadow();
				UIUtils.setShadow(Shadow.M, img);
				linkImage.setValue(e.getSource().getId().get());
			});
			div.add(img);
		}
	}

	private void removeShadow() {
		div.getChildren().forEach(e -> UIUtils.setShadow(Shadow.XS, e));
	}

	public Button getBtnSalvar() {
		return btnSalvar;
	}

	/**
	 * Adds one line per missing field; with an empty name and empty content it returns both lines,
	 * with a complete form the empty string.
	 */
	public String getErros() {
		String erros = "";
		if (this.nome.isEmpty())
			erros += "Informe um nome\n";
		if (this.conteudoHtml.getValue().isEmpty())
			erros += "Informe o conteudo da proposta\n";
		return erros;
	}

	/**
	 * Copies every field from the UI into the entity and persists it. Image keys and team ids are
	 * stored as comma-joined strings, e.g. teams with ids 3 and 7 give "3,7" in set order, and an
	 * empty selection gives "".
	 */
	public ModeloProposta save() {
		modeloProposta.setEstrutura(eu.getEstrutura());
		modeloProposta.setAtivo(cbAtivo.getValue());
		modeloProposta.setNome(nome.getValue());
		modeloProposta.setConteudoHtml(conteudoHtml.getValue());
		modeloProposta.setHashImages(StringUtils.join(hashImages, ","));
		Set<Long> ids = new HashSet<>();
		for (Equipe e : cbEquipe.getValue()) {
			ids.add(e.getId());
		}
		modeloProposta.setListaEquipe(StringUtils.join(ids, ","));
		return repository.save(modeloProposta);
	}

	/**
	 * Builds the upload column. Uploading takes two steps: the widget stores one image in mBuffer
	 * and records its name, and the "Enviar Imagem" button then sends it to storage.
	 */
	private VerticalContainer createUpload() {
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".png", ".jpg", ".jpeg", ".gif");
		upload.addSucceededListener(e -> {
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em ENVIAR");
		});
		upload.addFileRejectedListener(event -> UIUtils.showNotification("Formato inválido, apenas imagens"));

		Button processar = UIUtils.createSmallButton("Enviar Imagem", VaadinIcon.COGS);
		processar.addClickListener(e -> {
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");

			} else {
				try {
					// The stored key is a fresh UUID plus the original file's extension, so each
					// upload gets a new key.
					String extensao = FileUtil.getExtension(mBuffer.getFileName());
					String hashArquivo = HashUtil.getUUI() + extensao;
					StorageUtil.uploadObjectInputStream(hashArquivo, FileUtil.getContentType(mBuffer.getFileName()), mBuffer.getInputStream());
					hashImages.add(hashArquivo);
					// Clears the client's file list so the widget is ready for another image.
					upload.getElement().setPropertyJson("files", Json.createArray());
					save();
					// Resetting the name and buffer stops the same file from being sent twice; the
					// thumbnails are redrawn last so the new key appears.
					nomeArquivo = "";
					mBuffer.clear();
					setImages();
				} catch (Exception ex) {
					UIUtils.showNotification(ex.getMessage());
				}

			}
		});
		VerticalContainer v = new VerticalContainer();
		v.setWidth("10%");
		v.add(upload);
		v.add(processar);
		return v;

	}
}
